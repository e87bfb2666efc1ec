package com.belrito.android.common.view.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;

import com.welmelin.android.common.util.SmileyHelper;

/**
 * Gives Html.fromHtml the picture of a smiley: the image source is the smiley's key.
 */
public class SmileyImageGetter implements Html.ImageGetter {

	private final Context context;

	public SmileyImageGetter(Context context) {
		this.context = context;
	}

	/**
	 * The smiley's picture sized to the text line, or null when the source is no smiley key.
	 */
	@Override
	public Drawable getDrawable(String source) {
		int id = SmileyHelper.getSmileyResId(source);
		if (id == 0) {
			return null;
		}
		Drawable drawable = context.getResources().getDrawable(id);
		int size = (int) (20 * context.getResources().getDisplayMetrics().density);
		drawable.setBounds(0, 0, size, size);
		return drawable;
	}
}
