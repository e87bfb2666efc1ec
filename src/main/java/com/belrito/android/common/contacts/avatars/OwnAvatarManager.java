package com.belrito.android.common.contacts.avatars;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.belrito.android.utils.Log;
import com.belrito.android.xmpp.OwnAvatarChangedListener;
import com.belrito.xmpp.android.core.XMPPConnector;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.packet.VCard;

/**
 * The user's own avatar: the photo of the user's vCard on the XMPP server.
 */
public class OwnAvatarManager {

	private static final String TAG = Log.getTagClient(OwnAvatarManager.class);

	private volatile Bitmap avatar;
	private final List<OwnAvatarChangedListener> listeners =
			new CopyOnWriteArrayList<OwnAvatarChangedListener>();

	public void addOwnAvatarChangedListener(OwnAvatarChangedListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeOwnAvatarChangedListener(OwnAvatarChangedListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Shows the avatar in the view; the default picture when there is none.
	 */
	public void setOwnAvatar(ImageView view) {
		Bitmap current = avatar;
		if (current != null) {
			view.setImageBitmap(current);
		} else {
			view.setImageDrawable(AvatarUtils.getDefaultAvatarImage());
		}
	}

	/**
	 * Makes the picture the avatar and stores it (JPEG) as the vCard photo. Blocks; call it off
	 * the UI thread.
	 */
	public void setOwnAvatar(Bitmap bitmap) {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		avatar = bitmap;
		storePhoto(jpeg.toByteArray());
		fireChanged();
	}

	/**
	 * Removes the avatar; the vCard loses its photo in the background.
	 */
	public void clearOwnAvatar() {
		avatar = null;
		fireChanged();
		new Thread("avatar-clear") {
			@Override
			public void run() {
				storePhoto(null);
			}
		}.start();
	}

	/**
	 * Takes the avatar from the user's vCard, read at login.
	 */
	public void onOwnVCard(VCard vCard) {
		byte[] photo = vCard.getAvatar();
		avatar = photo == null ? null : BitmapFactory.decodeByteArray(photo, 0, photo.length);
		fireChanged();
	}

	private void storePhoto(byte[] photo) {
		Connection connection = XMPPConnector.getInstance(ClientCommonApplication.getInstance())
				.getConnection();
		if (connection == null) {
			return;
		}
		try {
			VCard vCard = new VCard();
			vCard.load(connection);
			vCard.setAvatar(photo);
			vCard.save(connection);
		} catch (XMPPException e) {
			Log.e(TAG, "avatar not stored", e);
		}
	}

	private void fireChanged() {
		for (OwnAvatarChangedListener l : listeners) {
			l.onAvatarChanged();
		}
	}
}
