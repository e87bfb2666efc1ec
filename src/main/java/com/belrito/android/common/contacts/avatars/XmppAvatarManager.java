package com.belrito.android.common.contacts.avatars;

import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.belrito.android.xmpp.XMPPContact;
import com.belrito.xmpp.android.core.contacts.ContactVCard;

import org.belrito.common.application.ClientCommonApplication;

/**
 * The avatars of the buddies: the photos of their vCards.
 */
public class XmppAvatarManager {

	/**
	 * Shows the photo of a buddy's vCard in the view; the default picture when there is none.
	 *
	 * @param uri the buddy's JID
	 */
	public void displayImage(String uri, ImageView view) {
		XMPPContact contact = ClientCommonApplication.getInstance().getXmppContactManager()
				.findContactByXmppUri(uri);
		ContactVCard card = contact == null ? null : contact.getvCard();
		byte[] photo = card == null ? null : card.getAvatar();
		if (photo != null) {
			view.setImageBitmap(BitmapFactory.decodeByteArray(photo, 0, photo.length));
		} else {
			view.setImageDrawable(AvatarUtils.getDefaultAvatarImage());
		}
	}
}
