/*
 * Specialises the shared ChatFragment for a one-to-one chat, whose session id is looked up as the
 * partner's JID. applyChatBean swaps in a chat: it loads the history from MockMSRPChatManager,
 * makes the chat current and resets its unread count, while re-applying the same session only
 * refreshes the list. Typing notices use a timer thread held by the base class. Sending a notice
 * starts a fresh timer, each edit moves its last-typed time, and sending a message or a cancel
 * stops it. The title and presence icon are redrawn on the UI thread, preferring the address book,
 * then the roster, then the chat bean.
 */
package com.belrito.android.common.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.adapter.XMPPChatHistoryAdapter;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.chat.SingleChatBean;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.xmpp.ParticipantData;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.database.DBMessage;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.welmelin.android.common.ui.setting.CallSettings;
import com.welmelin.android.common.util.HtmlUtils;
import com.welmelin.android.common.util.SmileyHelper;

import java.util.ArrayList;
import java.util.List;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * The screen of a one-to-one chat: the partner's name and presence, the history, typing
 * notifications both ways, and voice or video calls to the partner.
 */
public class SingleChatFragment extends ChatFragment {

	/**
	 * Toasts use the application context, which stays valid after the activity goes.
	 */
	private Context mContext;
	private ImageView presenceIcon;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		mContext = getActivity().getApplicationContext();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.xmpp_chat_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Participants and leaving belong to rooms; video needs its licence.
		menu.removeItem(R.id.action_participants_view);
		menu.removeItem(R.id.leave_chat);
		if (!LicenseManager.getInstance().isVideoLicensed()) {
			menu.removeItem(R.id.action_call_video);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (currentChatBean instanceof SingleChatBean
				&& (item.getItemId() == R.id.action_call_voice || item.getItemId() == R.id.action_call_video)) {
			// The call goes to the contact's SIP URI, not to the chat's JID; a voice call also
			// takes the user's outgoing call option.
			String number = ((SingleChatBean) currentChatBean).getContact().getSipUri();
			CallHelper helper = new CallHelper(getActivity());
			if (item.getItemId() == R.id.action_call_video) {
				helper.makeVideoCall(number);
			} else {
				helper.makeVoiceCall(number, CallSettings.getInstance().getOutgoingCallOption());
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view the base class returns is not used; this screen inflates its own layout and
		// hands it to initView.
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.chat_view_group, container, false);
		initView(view);
		presenceIcon = (ImageView) view.findViewById(R.id.room_type_icon);
		// The layout is shared with rooms, and its role badge and participant count mean nothing
		// for a single partner.
		view.findViewById(R.id.badge_user_role).setVisibility(View.GONE);
		view.findViewById(R.id.participant_count).setVisibility(View.GONE);
		prepareChat();
		return view;
	}

	@Override
	protected void applyChatBean(ChatBean chatBean) {
		if (chatBean == null) {
			return;
		}
		MockMSRPChatManager chatManager = MockMSRPChatManager.getInstance();
		// For the same session the history is already loaded, so only the list is redrawn; a
		// different chat resets the draft text, the history and the unread count.
		if (currentChatBean != null && currentChatBean.getSessionId().equals(chatBean.getSessionId())) {
			if (chatHistoryAdapter != null) {
				chatHistoryAdapter.notifyDataSetChanged();
			}
		} else {
			currentChatBean = chatBean;
			editMessage.setText("");
			List<DBMessage> messages = getChatBeanMessages();
			if (chatHistoryAdapter != null) {
				// The existing adapter is reused; a new one is created and attached only for the
				// first chat shown.
				chatHistoryAdapter.replaceStory(messages, false);
				chatHistoryAdapter.setChatBean(currentChatBean);
				chatHistoryAdapter.notifyDataSetChanged();
			} else {
				chatHistoryAdapter = new XMPPChatHistoryAdapter(getActivity(), messages, false);
				chatHistoryAdapter.setChatBean(currentChatBean);
				chatlistView.setAdapter(chatHistoryAdapter);
			}
			// Scrolls to the end so the newest message is in view.
			chatlistView.setSelection(chatHistoryAdapter.getCount());
			chatBean.clearNewMessageCount();
			chatManager.setCurrentChat(currentChatBean);
			chatManager.notifyChatChanged();
		}
		updateChatTitle();
	}

	@Override
	protected List<DBMessage> getChatBeanMessages() {
		if (currentChatBean == null) {
			return new ArrayList<DBMessage>();
		}
		return MockMSRPChatManager.getInstance().getChatRoomHistory(currentChatBean);
	}

	@Override
	public void onClick(View v) {
		if (v == btnSend) {
			sendMessage();
		} else {
			super.onClick(v);
		}
	}

	private void sendMessage() {
		removeSmileysLayout();
		if (!ClientCommonApplication.getInstance().isXmppConnected()) {
			Toast.makeText(mContext, R.string.connectionlost, Toast.LENGTH_SHORT).show();
			return;
		}
		Editable e = editMessage.getText();
		String message = e.toString();
		// Whitespace-only text is refused before any HTML conversion.
		if (TextUtils.isEmpty(message.trim())) {
			Toast.makeText(mContext, R.string.chat_send_message_null, Toast.LENGTH_SHORT).show();
			return;
		}
		// The same HTML form as a group message: smiley images back to their keys, no font tags.
		try {
			message = HtmlUtils.filterFont(SmileyHelper.filterHtml(Html.toHtml(e))).trim();
		} catch (Exception ex) {
			// keep the plain text message
		}
		if (currentChatBean != null) {
			// Stopped before the send so that no timer from the last typing notice is left
			// running.
			stopTypingTimer();
			// The message itself tells the partner that typing is over.
			sentTyping = false;
			// The field is cleared before sending, so the draft is lost even when the send fails
			// and the toast appears.
			editMessage.setText("");
			if (!xmppManager.sendChatMessage(currentChatBean, message)) {
				Toast.makeText(mContext, R.string.chat_message_not_sent, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void emptyNotification(boolean isEmpty) {
		super.emptyNotification(isEmpty);
		// Each change of the text counts as typing for the timeout that ends it.
		if (typingTimoutThread != null) {
			typingTimoutThread.lastTypedTime = System.currentTimeMillis();
		}
	}

	@Override
	protected void sendTypingNotification() {
		if (currentChatBean == null) {
			return;
		}
		// Records that the partner has been told; sendCanceledNotification and sendMessage set it
		// back to false.
		sentTyping = true;
		xmppManager.sendTypingNotification(currentChatBean);
		// Any earlier timer is cancelled first, so only one runs at a time, counting from now.
		stopTypingTimer();
		typingTimoutThread = new TypingTimoutThread(System.currentTimeMillis());
		typingTimoutThread.start();
	}

	@Override
	protected void sendCanceledNotification() {
		sentTyping = false;
		stopTypingTimer();
		ChatBean chat = currentChatBean;
		if (chat != null) {
			xmppManager.sendTypingCanceledNotification(chat);
		}
	}

	private void stopTypingTimer() {
		// A timer that reaches this from its own thread is not cancelled or interrupted, only
		// unlinked; the field is cleared in every case.
		if (typingTimoutThread != null && typingTimoutThread != Thread.currentThread()) {
			typingTimoutThread.canceled = true;
			typingTimoutThread.interrupt();
		}
		typingTimoutThread = null;
	}

	@Override
	protected void onTypingNotification() {
		// Uses the same name as the title, taken from partnerName.
		isTypingTextView.setText(getString(R.string.is_typing, partnerName()));
		isTypingTextView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onContactChanged(AbstractContact contact) {
		// Only changes to this chat's partner, matched by URI against the session id, queue a
		// CONTACT_PRESENCE_CHANGED message on the handler.
		if (contact instanceof XMPPContact && currentChatBean != null
				&& ((XMPPContact) contact).getUri().equals(currentChatBean.getSessionId())) {
			handler.sendEmptyMessage(CONTACT_PRESENCE_CHANGED);
		}
	}

	@Override
	protected void updateContactPresenceStatus() {
		updateChatTitle();
	}

	@Override
	protected void updateChatTitle() {
		final Activity activity = getActivity();
		// Checked before posting, and currentChatBean is checked again inside the Runnable, since
		// the chat or the view can be gone by the time it runs.
		if (currentChatBean == null || activity == null || isDetached()) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (currentChatBean == null || tvdisplayname == null) {
					return;
				}
				String name = partnerName();
				int presence = ParticipantData.getXMPPStatusResId(partner());
				tvdisplayname.setText(name);
				presenceIcon.setImageResource(presence);
				// On a tablet the main activity's header mirrors the title, with -1 for the badge
				// and an empty count.
				if (ClientCommonApplication.getInstance().isTablet() && activity instanceof MainActivity) {
					((MainActivity) activity).setHeaderIcon(presence);
					((MainActivity) activity).setHeaderBadge(-1);
					((MainActivity) activity).setHeaderTitle(name);
					((MainActivity) activity).setHeaderCount("");
				}
			}
		});
	}

	/** The partner as the roster knows it now, else as the chat was opened with. */
	private XMPPContact partner() {
		// The roster's contact comes first, and the bean's contact is used only when the roster
		// has none.
		XMPPContact buddy = ClientCommonApplication.getInstance().getXmppContactManager()
				.findContactByXmppUri(currentChatBean.getSessionId());
		if (buddy == null && currentChatBean instanceof SingleChatBean) {
			buddy = ((SingleChatBean) currentChatBean).getContact();
		}
		return buddy;
	}

	/** The partner's address-book name, else the buddy's name, else the JID. */
	private String partnerName() {
		ArrayList<ExtendedContact> entries = ClientCommonApplication.getInstance().getXmppContactManager()
				.getAddressbook().getContactsByJid(currentChatBean.getSessionId());
		// The first address-book entry wins when several share the JID; with no entry and no
		// roster or bean contact, the title is the JID itself.
		if (!entries.isEmpty()) {
			return entries.get(0).getDisplayName();
		}
		XMPPContact buddy = partner();
		return buddy != null ? buddy.getDisplayName() : currentChatBean.getSessionId();
	}
}
