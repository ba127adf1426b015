package com.belriza.api.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The touches of one CVMEvent; the native engine reads them.
 */
public class CVMTouchEvent {
    /**
     * Starts empty, and touches keep the order in which they were added.
     */
    private List<CVMTouch> touches = new ArrayList<CVMTouch>();

    public void addTouch(CVMTouch touch) {
        touches.add(touch);
    }
}
