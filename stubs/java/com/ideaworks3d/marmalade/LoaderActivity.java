package com.ideaworks3d.marmalade;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for Marmalade's LoaderActivity, the activity that hosts a Marmalade app: it loads the
 * app's native library (here the stand-in libmarmaladeapp), and its static m_Activity is the
 * running instance.
 */
public class LoaderActivity extends Activity {

    public static LoaderActivity m_Activity;

    static {
        System.loadLibrary("marmaladeapp");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_Activity = this;
    }
}
