/*
 * Supplies the shared default and directory avatar drawables, each loaded from resources on first
 * request and then reused, and turns a bitmap into a Base64 string of its JPEG bytes.
 */
package com.belrito.android.common.contacts.avatars;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.util.StringUtils;

public class AvatarUtils {

	private static Drawable defaultAvatarImage;
	private static Drawable directoryAvatarImage;

	public static Drawable getDefaultAvatarImage() {
		if (defaultAvatarImage == null)
			defaultAvatarImage = ClientCommonApplication.getInstance()
					.getResources().getDrawable(R.drawable.avatar_user);

		return defaultAvatarImage;
	}

	public static Drawable getDirectoryAvatarImage() {
		if (directoryAvatarImage == null)
			directoryAvatarImage = ClientCommonApplication.getInstance()
					.getResources().getDrawable(R.drawable.globe);

		return directoryAvatarImage;
	}

	public static String convertBitmapToString(Bitmap src) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// JPEG at quality 100 keeps the most detail, at the cost of a longer string.
		src.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		byte[] jpeg = baos.toByteArray();
		// Closing a byte array stream has no effect, so its checked exception is ignored.
		try {
			baos.close();
		} catch (IOException e) {
		}
		return StringUtils.encodeBase64(jpeg);
	}
}
