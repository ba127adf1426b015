/*
 * Rotates views in place, after folding the angle into 0–359.
 */
package com.belriza.util;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

/**
 * Define various utility methods for dealing with rotation
 *
 */
public class RotationUtils {

	public static int normalizeDegrees(int degrees) {
		// Only one 360 step is applied, so 450 becomes 90 and -90 becomes 270.
		if (degrees >= 360) {
			degrees -= 360;
		} else if (degrees < 0) {
			degrees += 360;
		}

		return degrees;
	}

	public static boolean isLandscape(int degrees) {
		return degrees == 90 || degrees == 270;
	}

	public static boolean applyRotation(View view, int degrees) {
		degrees = RotationUtils.normalizeDegrees(degrees);
		// A zero angle or a view that is not VISIBLE clears any held rotation and returns false.
		if (degrees != 0 && view.getVisibility() == View.VISIBLE) {
			// show only if applying a non-zero rotation
			RotateAnimation rotation = new RotateAnimation(degrees, degrees, Animation.RELATIVE_TO_SELF,
					0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			// Zero duration with fill-after applies the rotation about the centre at once and
			// keeps it.
			rotation.setDuration(0);
			rotation.setFillAfter(true);
			rotation.setRepeatCount(0);
			view.setAnimation(rotation);
			return true;
		} else {
			view.clearAnimation();
			return false;
		}
	}

}
