package com.evrovan.passportsdk.util;

import android.content.Context;

public class Utils4UI {

	/**
	 * dp to pixels for this screen, rounded, e.g. 10 gives 30 at density 3.
	 */
	public static int dip2px(Context context, float dp) {
		float density = context.getResources().getDisplayMetrics().density;
		return (int) (dp * density + 0.5f);
	}
}
