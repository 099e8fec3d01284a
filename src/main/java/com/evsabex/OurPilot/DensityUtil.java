/*
 * Converts a size in dp to whole pixels by scaling it with the display density from the context's
 * resources.
 */
package com.evsabex.OurPilot;

import android.content.Context;

/**
 * dp to pixel conversion from the display's density.
 */
public class DensityUtil {

	/**
	 * Rounds to the nearest pixel; 0.5 is added before the cast, so a positive size never
	 * truncates down.
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Example: 10 dp at density 1.5 gives 15 + 0.5 = 15.5, which the cast turns into 15.
		return (int) (dpValue * scale + 0.5f);
	}
}
