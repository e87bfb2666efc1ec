package com.belrito.android.common.cropping;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import com.belrito.android.utils.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Crops the picture of the intent's data URI to an avatar: the centred square, scaled to
 * AVATAR_SIZE pixels. Returns RESULT_OK with the Bitmap in the extra "cropped_bitmap", or result
 * code -7 when the picture can't be read.
 */
public class CropImageActivity extends Activity {

	private static final String TAG = Log.getTagClient(CropImageActivity.class);

	/** Side of the avatar in pixels; small enough for the Bitmap to travel in the result intent. */
	static final int AVATAR_SIZE = 192;

	public static final int RESULT_FAILED = -7;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bitmap avatar = null;
		Uri uri = getIntent().getData();
		if (uri != null) {
			try {
				avatar = crop(uri);
			} catch (IOException | SecurityException e) {
				Log.e(TAG, "picture not read: " + uri, e);
			}
		}
		if (avatar != null) {
			setResult(RESULT_OK, new Intent().putExtra("cropped_bitmap", avatar));
		} else {
			setResult(RESULT_FAILED);
		}
		finish();
	}

	private Bitmap crop(Uri uri) throws IOException {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		decode(uri, bounds);
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
			return null;
		}
		// Decodes at the largest power-of-two reduction that keeps the square at least AVATAR_SIZE.
		BitmapFactory.Options options = new BitmapFactory.Options();
		int side = Math.min(bounds.outWidth, bounds.outHeight);
		options.inSampleSize = 1;
		while (side / (options.inSampleSize * 2) >= AVATAR_SIZE) {
			options.inSampleSize *= 2;
		}
		Bitmap picture = decode(uri, options);
		if (picture == null) {
			return null;
		}
		int square = Math.min(picture.getWidth(), picture.getHeight());
		Bitmap cropped = Bitmap.createBitmap(picture, (picture.getWidth() - square) / 2,
				(picture.getHeight() - square) / 2, square, square);
		return Bitmap.createScaledBitmap(cropped, AVATAR_SIZE, AVATAR_SIZE, true);
	}

	private Bitmap decode(Uri uri, BitmapFactory.Options options) throws IOException {
		InputStream in = getContentResolver().openInputStream(uri);
		if (in == null) {
			return null;
		}
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}
}
