/* Stand-in for the old Google ads SDK's AdView, kept in stubs/: an empty layout that never shows an ad. */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Usable in layout XML; it stays empty.
 */
public class AdView extends LinearLayout {
	public AdView(final Context context) {
		super(context);
	}

	public AdView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Loads and shows nothing.
	 */
	public void loadAd(final AdRequest request) {
	}
}
