package com.renlenix.wallet.util;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.TextView;

import com.renlenix.wallet.R;

/**
 * Sets the tiled backgrounds of the screens: the plain bg pattern, the leather header and the
 * bubbles behind the setup screens.
 */
public class BackgroundUtils {

	public static void setBackground(final View view, final Context context) {
		view.setBackgroundDrawable(getTiledDrawable(context, R.drawable.bg));
	}

	/**
	 * The header text is drawn white with a dark shadow, so it stays readable on the leather.
	 */
	public static void setHeaderBackground(final View header, final View headerText, final Context context) {
		header.setBackgroundDrawable(getTiledDrawable(context, R.drawable.leather));
		final TextView text = (TextView) headerText;
		text.setTextColor(Color.WHITE);
		text.setShadowLayer(1, 1, 1, Color.BLACK);
	}

	public static void setGenericBackground(final View view, final Context context) {
		view.setBackgroundDrawable(getTiledDrawable(context, R.drawable.bubbles));
	}

	private static BitmapDrawable getTiledDrawable(final Context context, final int drawableId) {
		final BitmapDrawable drawable = new BitmapDrawable(context.getResources(),
				BitmapFactory.decodeResource(context.getResources(), drawableId));
		drawable.setTileModeXY(TileMode.REPEAT, TileMode.REPEAT);
		return drawable;
	}
}
