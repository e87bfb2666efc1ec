package com.welmelin.android.common.tab;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.activity.CallActivity;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.listener.OnChatHistoryChangedEventListener;
import com.belrito.android.common.localization.OnLanguageChangedListener;
import com.belrito.xmpp.android.database.DBMessage;

import java.util.List;

import org.belrito.android.R;

/**
 * The chats tab: the open chats (unread first, then the newest), each with its title, unread
 * count and last message. A tap opens the chat; the list follows the chat manager's changes.
 */
public class ChatTabFragment extends ListFragment implements TabAdapter, OnLanguageChangedListener,
		OnChatHistoryChangedEventListener {

	/**
	 * Told when the chats are to be shown.
	 */
	public interface OnChatEventListener {
		void onChatEvent();
	}

	private ChatBean selectedChat;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setEmptyText(getString(R.string.no_chats));
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		getListView().setDivider(getResources().getDrawable(R.color.listitem_divider_color));
		getListView().setDividerHeight(1);
	}

	@Override
	public void onResume() {
		super.onResume();
		MockMSRPChatManager.getInstance().addChatHistoryChangedListener(this);
		onRefresh();
	}

	@Override
	public void onPause() {
		MockMSRPChatManager.getInstance().removeChatHistoryChangedListener(this);
		super.onPause();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		ChatBean chat = (ChatBean) l.getItemAtPosition(position);
		CallActivity.launchChat(getActivity(), chat);
	}

	/**
	 * Any message or change of the chat list redraws the list (on the UI thread).
	 */
	@Override
	public void onChatHistoryChanged(ChatBean chat, DBMessage data) {
		Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onRefresh();
				}
			});
		}
	}

	/**
	 * Lists the chats again and marks the selected one.
	 */
	@Override
	public void onRefresh() {
		if (getActivity() == null || getView() == null) {
			return;
		}
		setListAdapter(new ChatListAdapter(MockMSRPChatManager.getInstance().getChats()));
		markSelected();
	}

	/**
	 * Marks the chat shown next to the list.
	 */
	public void onSelectChat(ChatBean chatBean) {
		selectedChat = chatBean;
		markSelected();
	}

	/**
	 * No chat is marked any more.
	 */
	public void onRemoveSelection() {
		selectedChat = null;
		if (getView() != null) {
			getListView().clearChoices();
			getListView().requestLayout();
		}
	}

	private void markSelected() {
		if (getView() == null || getListAdapter() == null) {
			return;
		}
		ListView list = getListView();
		list.clearChoices();
		for (int i = 0; selectedChat != null && i < getListAdapter().getCount(); i++) {
			if (selectedChat.equals(getListAdapter().getItem(i))) {
				list.setItemChecked(i, true);
			}
		}
		list.requestLayout();
	}

	@Override
	public void onTabSelected() {
		onRefresh();
	}

	@Override
	public void onTabUnselected() {
	}

	@Override
	public void onClear() {
		onRemoveSelection();
	}

	@Override
	public void onChangeViewOrientation(int orientation) {
	}

	@Override
	public void onLanguageChanged() {
		if (getView() != null) {
			setEmptyText(getString(R.string.no_chats));
			onRefresh();
		}
	}

	/** Two lines a chat: title with the unread count, last message as plain text. */
	private class ChatListAdapter extends ArrayAdapter<ChatBean> {

		ChatListAdapter(List<ChatBean> chats) {
			super(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1, chats);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = super.getView(position, convertView, parent);
			ChatBean chat = getItem(position);
			String title = chat instanceof GroupChatBean ? ((GroupChatBean) chat).getRoomName(getContext())
					: chat.getTitle();
			if (chat.getNewMessageCount() > 0) {
				title += " (" + chat.getNewMessageCount() + ")";
			}
			((TextView) row.findViewById(android.R.id.text1)).setText(title);
			String last = chat.getLastMessage();
			((TextView) row.findViewById(android.R.id.text2))
					.setText(last == null ? "" : Html.fromHtml(last).toString().trim());
			return row;
		}
	}
}
