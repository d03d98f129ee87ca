package com.renlenix.wallet.util;

import android.content.Context;

/**
 * Groups store their icon by drawable name, such as "icon05".
 */
public class IconUtils {

	/**
	 * @return the drawable id of the stored icon name, or 0 when there is no such drawable
	 */
	public static int getDrawableResource(final Context context, final String iconName) {
		return context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
	}
}
