/*
 * Shared base for chat screens: it binds the chat views, shows incoming history, typing and
 * presence changes, and sends the user's own typing state, while subclasses supply the messages,
 * the title, presence and the actual typing sends. Listener callbacks that may arrive off the UI
 * thread (history, contact and typing events) are filtered against currentChatBean's session id
 * and posted to the Handler, which updates the adapter and views on the UI thread. The expected
 * order is onCreate (context and message listener), initView (views), prepareChat (find the chat,
 * let the subclass apply it, then register listeners), and finally onClear from onDestroy, which
 * unregisters and nulls currentChatBean. shouldShowSmileys and sentTyping are flags shared by the
 * click, back, text-empty and timeout paths.
 */
package com.belrito.android.common.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.belrito.android.common.activity.CallActivity;
import com.belrito.android.common.activity.ViewContactActivity;
import com.belrito.android.common.adapter.SmileyAdapter;
import com.belrito.android.common.adapter.XMPPChatHistoryAdapter;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.chat.SingleChatBean;
import com.belrito.android.common.chat.Smiley;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.listener.AddParticipantsListener;
import com.belrito.android.common.listener.LeaveChatListener;
import com.belrito.android.common.listener.OnChatHistoryChangedEventListener;
import com.belrito.android.common.listener.OnContactChangedEventListener;
import com.belrito.android.common.view.ChatEditText;
import com.belrito.android.common.view.ChatEditText.EmptyListener;
import com.belrito.android.common.view.DragRefreshListView;
import com.belrito.android.common.view.DragRefreshListView.OnRefreshListener;
import com.belrito.android.common.view.utils.SmileyImageGetter;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.utils.Log;
import com.belrito.android.xmpp.INotificationListener;
import com.belrito.android.xmpp.XMPPMessageUIListener;
import com.belrito.android.xmpp.XmppManager;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.database.DBMessage;
import com.welmelin.android.common.util.SmileyHelper;

import java.util.List;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.MessageListener;

public abstract class ChatFragment extends BaseFragment implements OnClickListener, OnScrollListener,
		OnChatHistoryChangedEventListener, OnContactChangedEventListener, EmptyListener, INotificationListener {

	private static final String TAG = Log.getTagClient(ChatFragment.class);

	/**
	 * Key of the fragment argument that prepareChat reads; its value is passed to
	 * findChatByXmppUri to locate the chat.
	 */
	public static final String SESSION_ID_EXTRA = "com.belrito.android.common.activity.SEESION_ID_EXTRA";
	public static final String GROUP_CHAT_FRAGMENT_TAG = "GROUP_CHAT_FRAGMENT_TAG";
	public static final String SINGLE_CHAT_FRAGMENT_TAG = "SINGLE_CHAT_FRAGMENT_TAG";

	/**
	 * Handler message codes; CONTACT_DATA_CHANGED is also the code used for chat history changes.
	 */
	protected static final int CONTACT_DATA_CHANGED = 0;
	protected static final int CONTACT_PRESENCE_CHANGED = 1;
	protected static final int CONTACT_IS_TYPING = 2;
	protected static final int CONTACT_STOPPED_TYPING = 3;

	protected TypingTimoutThread typingTimoutThread;
	/**
	 * True while a typing notification is outstanding; emptyNotification, onBackPressed, onClear
	 * and the timeout thread read it to decide whether a cancel must still be sent.
	 */
	protected boolean sentTyping;

	protected TextView chatRecorded;
	protected TextView securityStatus;
	protected LinearLayout securityBar;
	protected LinearLayout chat_top_view;
	protected TextView tvdisplayname;
	protected ChatBean currentChatBean;
	protected ChatEditText editMessage;
	protected DragRefreshListView chatlistView;
	protected ImageButton btnSend;
	protected ImageButton btnSmileys;
	protected ProgressDialog progressDialog;
	protected TextView isTypingTextView;
	private GridView smileysGrid;
	private Context mContext;

	private FrameLayout chatListFrameLayout;
	private LinearLayout chatListLayout;

	private LinearLayout smileysLayout;
	/**
	 * Inverted flag: true means the smiley panel is closed and the next smiley-button press opens
	 * it; false means it is open.
	 */
	private boolean shouldShowSmileys = true;

	private SmileyImageGetter smileyImageGetter;
	private LinearLayout focusPool;

	/**
	 * Resolved in the field initializer at construction, so the application instance must already
	 * hold its XmppManager before the fragment is created.
	 */
	protected XmppManager xmppManager = ClientCommonApplication.getInstance().getXmppManager();
	protected MessageListener xmppMessageListener;

	/**
	 * Package-private and never assigned in this class; every use here is either null-checked or
	 * reached only when it is non-null.
	 */
	XMPPChatHistoryAdapter chatHistoryAdapter;

	/**
	 * Created without a Looper, so it is bound to the thread that constructs the fragment;
	 * callbacks from other threads post here so adapter and view changes happen on that thread.
	 */
	protected Handler handler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			Log.started(TAG, "handler.handleMessage()#started");
			if (msg.what == CONTACT_DATA_CHANGED) {
				if (msg.obj == null) {
					// A null payload means a full reload; this path uses the adapter unchecked
					// because onChatHistoryChanged only posts a null payload when the adapter
					// exists.
					List<DBMessage> msgs = getChatBeanMessages();
					chatHistoryAdapter.replaceStory(msgs, currentChatBean instanceof GroupChatBean);
					chatHistoryAdapter.setChatBean(currentChatBean);
					onDataChangedInUi(null);
				} else {
					// A non-null payload is a single new message, appended rather than reloading
					// the whole history.
					onDataChangedInUi((DBMessage) msg.obj);
				}
			} else if (msg.what == CONTACT_PRESENCE_CHANGED) {
				updateContactPresenceStatus();
				onDataChangedInUi(null);
			} else if (msg.what == CONTACT_IS_TYPING) {
				// Both the typing label and the chat must exist; the subclass decides how the
				// typing state is shown.
				if (isTypingTextView != null && currentChatBean != null) {
					onTypingNotification();
				}
			} else if (msg.what == CONTACT_STOPPED_TYPING) {
				if (isTypingTextView != null) {
					isTypingTextView.setVisibility(View.INVISIBLE);
				}
			}
		}
	};

	public static final int CONTACT_COMMAND_CALL = 0x03E8;
	public static final int CONTACT_COMMAND_VIDEO_CALL = 0x03E9;
	public static final int CONTACT_COMMAND_CONTACT_CARD = 0x03EA;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// mContext is the application context; initView and prepareChat both use it, so onCreate
		// must run before them.
		xmppMessageListener = XMPPMessageUIListener.getInstance(getActivity());
		mContext = getActivity().getApplicationContext();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// Only on phones during an active call are the voice and video call entries removed;
		// tablets always keep them.
		if (!ClientCommonApplication.getInstance().isTablet()
				&& ClientCommonApplication.getInstance().getCallControllerBusinessLogic()
						.isCurrentlyCalling()) {
			menu.removeItem(R.id.action_call_voice);
			menu.removeItem(R.id.action_call_video);
		}
	}

	/**
	 * Does nothing without arguments; otherwise it must run after onCreate, since
	 * SmileyImageGetter uses mContext.
	 */
	public void prepareChat() {
		Bundle extras = getArguments();
		if (extras != null) {
			smileyImageGetter = new SmileyImageGetter(mContext);
			String sessionId = extras.getString(SESSION_ID_EXTRA);
			ChatBean chat = MockMSRPChatManager.getInstance().findChatByXmppUri(sessionId);
			// The subclass applies the chat first, and only then does onInitData register the
			// listeners, so events are filtered against the chat that was just applied.
			applyChatBean(chat);
			if (getActivity() != null && !getActivity().isFinishing()) {
				// Invalidate the options menu. This will cause
				// onPrepareOptionMenu() to be called.
				getActivity().supportInvalidateOptionsMenu();
			}
			onInitData();
		}
	}

	/**
	 * Expects onCreate to have run, because the smiley grid is inflated with mContext; it also
	 * makes this fragment the typing listener of the shared XmppManager.
	 */
	public void initView(View parent) {
		Log.started(TAG, "initView()#started");

		focusPool = (LinearLayout) parent.findViewById(R.id.focusPool);

		final UCConfiguration config = ClientCommonApplication.getInstance().getUCConfiguration();

		chat_top_view = (LinearLayout) parent.findViewById(R.id.topLayout);

		// The extra space is shown only on a phone hosted in CallActivity; tablets and other hosts
		// leave it as laid out.
		if (!ClientCommonApplication.getInstance().isTablet()
				&& getActivity() instanceof CallActivity) {
			// We are ist single pane mode - adjust top view
			Space actionBarSpace = (Space) parent.findViewById(R.id.action_bar_space);
			actionBarSpace.setVisibility(View.VISIBLE);
		}
		// The top bar is hidden on tablets and shown on phones.
		if (ClientCommonApplication.getInstance().isTablet()) {
			chat_top_view.setVisibility(View.GONE);
		} else {
			chat_top_view.setVisibility(View.VISIBLE);
		}

		// Display warning bar if at least one of the options - chat secure status or chat recording - are enabled
		securityBar = (LinearLayout) parent.findViewById(R.id.security_bar);
		securityStatus = (TextView) parent.findViewById(R.id.security_status);
		chatRecorded = (TextView) parent.findViewById(R.id.chat_recorded);
		// The bar is hidden only when both options are off; e.g. with recording on and security
		// off, the bar is visible, the status text is empty and the recorded label is shown.
		if (!config.isXmppSecurityLevelEnabled() && !config.isXmppChatRecordingEnabled()) {
			securityBar.setVisibility(View.GONE);
		} else {
			securityBar.setVisibility(View.VISIBLE);
		}
		if (config.isXmppSecurityLevelEnabled()) {
			securityStatus.setText(config.getXmppSecurityLevel());
		} else {
			securityStatus.setText("");
		}
		if (config.isXmppChatRecordingEnabled()) {
			chatRecorded.setVisibility(View.VISIBLE);
		} else {
			chatRecorded.setVisibility(View.GONE);
		}

		chatListFrameLayout = (FrameLayout) parent.findViewById(R.id.chatListFrameLayout);
		chatListFrameLayout.setOnClickListener(this);
		chatListLayout = (LinearLayout) parent.findViewById(R.id.chatListLayout);
		chatListLayout.setOnClickListener(this);

		smileysLayout = (LinearLayout) parent.findViewById(R.id.smileysLayout);
		// Inflated without a parent; it is attached to smileysLayout only while the panel is open.
		smileysGrid = (GridView) View.inflate(mContext, R.layout.smileys_grid, null);
		btnSend = (ImageButton) parent.findViewById(R.id.btn_chat_send);
		btnSend.setOnClickListener(this);
		btnSmileys = (ImageButton) parent.findViewById(R.id.chat_smileys);
		btnSmileys.setOnClickListener(this);

		chatlistView = (DragRefreshListView) parent.findViewById(R.id.list);
		// A cache color hint of 0 makes the list's scroll cache transparent.
		chatlistView.setCacheColorHint(0);
		chatlistView.setOnScrollListener(this);
		// Single chats reload their history in the background; group chats only end the refresh
		// indicator without reloading.
		chatlistView.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				Log.started(TAG, "initView()#onRefresh()#started");
				if (!(currentChatBean instanceof GroupChatBean)) {
					new DragRefreshChatHistoryTask().execute();
				} else {
					// offload to UI thread
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							chatlistView.onRefreshComplete();
						}
					});
				}
				Log.finished(TAG, "initView()#onRefresh()#finished");
			}
		});

		editMessage = (ChatEditText) parent.findViewById(R.id.edit_chat_msg);
		// Touching the input closes the smiley panel; returning false lets the text field still
		// handle the touch.
		editMessage.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				removeSmileysLayout();
				return false;
			}
		});
		// Makes emptyNotification the driver of the send button state and of typing notifications.
		editMessage.registerListener(this);

		editMessage.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				return false;
			}
		});

		editMessage.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				return false;
			}
		});

		// The keyboard's send action reuses the send button's click path, and only when the button
		// is enabled, i.e. the text is non-empty; otherwise false leaves the key to default
		// handling.
		editMessage.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					if (btnSend.isEnabled()) {
						btnSend.performClick();
						handled = true;
					}
				}
				return handled;
			}
		});

		tvdisplayname = (TextView) parent.findViewById(R.id.tv_chat_displayname);
		isTypingTextView = (TextView) parent.findViewById(R.id.is_typing_text_view);

		xmppManager.setTypingNotificationListener(this);
		Log.finished(TAG, "initView()#finished");
	}

	/**
	 * Registration is paired with the removals in onClear.
	 */
	public void onInitData() {
		Log.started(TAG, "onInitData()#started");
		ClientCommonApplication.getInstance().getXmppContactManager()
				.addContactChangedEventListener(this);
		MockMSRPChatManager.getInstance().addChatHistoryChangedListener(this);
		Log.finished(TAG, "onInitData()#finished");
	}

	/**
	 * Sends a cancel if typing is outstanding, resets the unread count and notifies the chat
	 * manager, unregisters both listeners and clears the manager's current chat. With
	 * currentChatBean set to null, later typing and history callbacks no longer match and are
	 * dropped.
	 */
	public void onClear() {
		Log.started(TAG, "onClear()#started");
		dismissProgressDialog();
		if (sentTyping) {
			sendCanceledNotification();
		}
		if (currentChatBean != null) {
			currentChatBean.clearNewMessageCount();
			MockMSRPChatManager.getInstance().notifyChatChanged();
		}
		ClientCommonApplication.getInstance().getXmppContactManager()
				.removeContactChangedEventListener(this);
		MockMSRPChatManager.getInstance().setCurrentChat(null);
		MockMSRPChatManager.getInstance().removeChatHistoryChangedListener(this);

		currentChatBean = null;
		Log.finished(TAG, "onClear()#finished");
	}

	/**
	 * Returns false when the back press only closed an open smiley panel; otherwise it hides the
	 * keyboard and returns true.
	 */
	public boolean onBackPressed() {
		if (sentTyping) {
			sendCanceledNotification();
		}
		boolean result = false;
		if (!removeSmileysLayout()) {
			result = true;
			hideKeyboard();

			// Close the current chat if it is not group chat and no message was sent or received
			if (currentChatBean != null && currentChatBean.getChatType() != ChatBean.GROUP_CHAT
					&& getChatBeanMessages().isEmpty()) {
				MockMSRPChatManager.getInstance().closeChat(currentChatBean);
			}
		} else {
			result = false;
		}
		return result;
	}

	@Override
	public void onPause() {
		// Releases the chat while paused; onResume registers it again through setCurrentChat.
		MockMSRPChatManager.getInstance().releaseChat();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		onClear();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		Log.started(TAG, "onClick()#started" + "   view=" + v);
		if (v == btnSmileys) {
			if (shouldShowSmileys) {
				hideKeyboard();
				showSmileysLayout();
			} else {
				removeSmileysLayout();
			}
		} else if (v == chatListFrameLayout || v == chatListLayout || v == chat_top_view) {
			removeSmileysLayout();
		}
		Log.finished(TAG, "onClick()#finished");
	}

	/**
	 * Returns true only if the panel was open and has now been closed, and false if it was already
	 * closed.
	 */
	protected boolean removeSmileysLayout() {
		boolean result = true;
		if (shouldShowSmileys) {
			result = false;
		} else {
			// smileysGrid is re-added on every open. A view can have only one parent, so it must be removed
			// here before showSmileysLayout adds it again.
			smileysLayout.removeAllViews();
			smileysLayout.setVisibility(View.GONE);
			shouldShowSmileys = true;
		}
		return result;

	}

	@Override
	public void emptyNotification(boolean isEmpty) {
		if (btnSend != null) {
			btnSend.setEnabled(!isEmpty);
		}

		if (isEmpty && sentTyping) {
			sendCanceledNotification();
		} else if (!sentTyping && !isEmpty) {
			sendTypingNotification();
		}
	}

	@Override
	public void onChatHistoryChanged(ChatBean chat, DBMessage data) {
		Log.started(TAG, "onChatHistoryChanged()#started");
		if (chat != null && currentChatBean != null
				&& chat.getSessionId().equals(currentChatBean.getSessionId())) {
			if (data != null || chatHistoryAdapter != null) {
				Message message = new Message();
				message.what = CONTACT_DATA_CHANGED;
				message.obj = data;
				handler.sendMessage(message);
			}
		}
		Log.finished(TAG, "onChatHistoryChanged()#finished");
	}

	/**
	 * Runs on the UI thread from the handler; a non-null record is appended before the adapter
	 * refresh.
	 */
	public void onDataChangedInUi(DBMessage data) {
		Log.started(TAG, "onDataChangedInUi()#started");
		if (chatHistoryAdapter != null) {
			if (data != null) {
				chatHistoryAdapter.addRecord(data);
			}
			chatHistoryAdapter.notifyDataSetChanged();
		}
		// Only a system line naming the configured user in bold and holding the "left chat" text
		// is treated as this user leaving.
		if (currentChatBean instanceof GroupChatBean && data != null) {
			// We are in group chat - if the group participant left the chat - update chat title in case hhe had added someone - otherwise he must be kicked out 
			if (ChatBean.SYSTEM_MESSAGES_USER_ID.equals(data.getUserId())
					&& data.getMessage().contains("<b>"
							+ ClientCommonApplication.getInstance().getUCConfiguration()
									.getXmppUserName() + "</b>")
					&& data.getMessage().contains(getString(R.string.left_chat))) {
				// Leaving the room is followed by a toast and, when the fragment is still
				// attached, by notifying the host activity if it implements LeaveChatListener.
				currentChatBean.setLastMessage(null);
				((GroupChatBean) currentChatBean).leaveRoom();
				BackgroundToast.show(mContext, getString(R.string.group_chat_participant_kicked_message));
				if (!isDetached()) {
					Activity activity = getActivity();
					if (activity instanceof LeaveChatListener) {
						((LeaveChatListener) activity).onLeaveChat(currentChatBean);
					}
				}
			} else if (data.getMessage().contains(getString(R.string.joined_chat))
					|| data.getMessage().contains(getString(R.string.left_chat))) {
				// Any other join or leave line, such as another participant's, only refreshes the
				// title.
				updateChatTitle();
			}
		}
		Log.finished(TAG, "onDataChangedInUi()#finished");
	}

	/**
	 * True only while a dialog exists and is on screen, so dismissing is skipped otherwise.
	 */
	protected boolean hasProgressDialog() {
		return progressDialog != null && progressDialog.isShowing();
	}

	protected void dismissProgressDialog() {
		if (hasProgressDialog()) {
			progressDialog.dismiss();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		if (item.getItemId() == R.id.action_participants_add) {
			Activity activity = getActivity();
			if (activity != null && activity instanceof AddParticipantsListener) {
				((AddParticipantsListener) activity).onAddParticipantChooser(currentChatBean);
			}
			result = true;
		} else if (item.getItemId() == R.id.action_contactcard) {
			if (currentChatBean instanceof SingleChatBean) {
				final AbstractContact contact = ((SingleChatBean) currentChatBean).getContact();
				ViewContactActivity.launchViewContact(getActivity(), contact);
			}
			result = true;
		} else if (item.getItemId() == R.id.clear_history) {
			if (currentChatBean != null) {
				new ClearHistoryTask(currentChatBean).execute();
			}
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * A new adapter is set on each open, and the grid is added again; removeSmileysLayout detaches
	 * it. smileyImageGetter comes from prepareChat, so that must have run first.
	 */
	private void showSmileysLayout() {
		Log.started(TAG, "showSmileysLayout()#started");

		smileysGrid.setAdapter(new SmileyAdapter(getActivity(), SmileyHelper.getSmilys()));
		smileysLayout.addView(smileysGrid);
		smileysLayout.setVisibility(View.VISIBLE);
		smileysGrid.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Smiley smiley = (Smiley) parent.getItemAtPosition(position);
				// E.g. key k becomes <img src='k'/>, turned into an image span by
				// smileyImageGetter and inserted at the cursor.
				Spanned spanned = Html.fromHtml(String.format("<img src='%1$s'/>", smiley.getKey()),
						smileyImageGetter, null);
				editMessage.getText().insert(editMessage.getSelectionEnd(), spanned);
			}
		});
		shouldShowSmileys = false;
		Log.finished(TAG, "showSmileysLayout()#finished");
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		// Keeps the list's first-item index in step with scrolling.
		chatlistView.setFirstItemIndex(firstVisibleItem);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * Call this only when user starts to type.
	 */
	protected abstract void sendTypingNotification();

	/**
	 * Call this function only when user stops typing.
	 */
	protected abstract void sendCanceledNotification();

	@Override
	public void onTypingNotification(String cid) {
		if (handler != null && currentChatBean != null
				&& cid.equals(currentChatBean.getSessionId())) {
			handler.sendEmptyMessage(CONTACT_IS_TYPING);
		}
	}

	@Override
	public void onTypingNotificationCanceled(String cid) {
		// Same filter as the typing callback; the handler then hides the typing label.
		if (handler != null && currentChatBean != null
				&& cid.equals(currentChatBean.getSessionId())) {
			handler.sendEmptyMessage(CONTACT_STOPPED_TYPING);
		}
	}

	/** Called on the UI thread when the chat partner is typing. */
	protected abstract void onTypingNotification();

	protected abstract void updateChatTitle();

	@Override
	public void onResume() {
		super.onResume();
		if (!ClientCommonApplication.getInstance().isLoggedIn()) {
			getActivity().finish();
		} else {
			if (currentChatBean != null) {
				currentChatBean.clearNewMessageCount();
				ClientCommonApplication.getInstance().getAppNotificationManager()
						.notifyMessageRead();
				MockMSRPChatManager.getInstance().setCurrentChat(currentChatBean);
				MockMSRPChatManager.getInstance().removeNotificationUri(
						currentChatBean.getSessionId());
			}
			editMessage.setHint(R.string.type_your_message);

			if (chatHistoryAdapter != null) {
				chatHistoryAdapter.notifyDataSetChanged();
			}
		}
	}

	public ChatBean getCurrentChatBean() {
		return currentChatBean;
	}

	/**
	 * Updates chat screen for the specified ChatBean
	 * @param chatBean
	 */
	protected abstract void applyChatBean(ChatBean chatBean);

	/**
	 * Reloads the full history off the UI thread, replaces the adapter's content, and scrolls to
	 * the first row.
	 */
	private class DragRefreshChatHistoryTask extends AsyncTask<Void, Void, List<DBMessage>> {
		@Override
		protected List<DBMessage> doInBackground(Void... params) {
			Log.started(TAG, "DragRefreshChatHistoryTask.doInBackground()#started");
			return getChatBeanMessages();
		}

		@Override
		protected void onPostExecute(List<DBMessage> newListData) {
			if (newListData != null) {
				if (chatHistoryAdapter != null) {
					chatHistoryAdapter.replaceStory(newListData, currentChatBean instanceof GroupChatBean);
					chatHistoryAdapter.notifyDataSetChanged();
					if (newListData.size() > 0) {
						// Posted so the selection is applied after the list has laid out the new
						// data.
						chatlistView.post(new Runnable() {
							@Override
							public void run() {
								chatlistView.setSelection(0);
							}
						});
					}
				}
			}
			// The refresh indicator is ended even when the list is null or there is no adapter.
			chatlistView.onRefreshComplete();
			Log.finished(TAG, "DragRefreshChatHistoryTask.onPostExecute()#finished");
		}
	}

	protected abstract List<DBMessage> getChatBeanMessages();

	@Override
	protected View getFocusPool() {
		return focusPool;
	}

	/**
	 * Polls once a second and exits early if canceled or no typing is outstanding; otherwise, once
	 * the current time reaches lastTypedTime plus the timeout, it sends a cancel from this
	 * background thread. E.g. last typed at T: wake-ups at about T+1s, T+2s, and the cancel goes
	 * out at about T+10s.
	 */
	class TypingTimoutThread extends Thread {

		long lastTypedTime;
		boolean canceled = false;
		/**
		 * 10 seconds without typing ends the typing state.
		 */
		private static final long TYPING_TIMEOUT = 10 * 1000;

		TypingTimoutThread(long lastTypedTime) {
			this.lastTypedTime = lastTypedTime;
		}

		@Override
		public void run() {
			do {
				try {
					sleep(1 * 1000);
				} catch (InterruptedException e) { // do nothing
				}
				if (canceled || !sentTyping) {
					return;
				}
			} while (System.currentTimeMillis() < lastTypedTime + TYPING_TIMEOUT);

			sendCanceledNotification();
		}
	}

	protected abstract void updateContactPresenceStatus();

	/**
	 * Clears the stored history of the given chat. Group chats are cleared by room JID, single
	 * chats by session id.
	 */
	private class ClearHistoryTask extends AsyncTask<Void, Void, Void> {

		/**
		 * The chat is captured at creation, so the task clears that chat even if currentChatBean
		 * changes meanwhile.
		 */
		protected ChatBean chatBean;

		public ClearHistoryTask(ChatBean chatBean) {
			this.chatBean = chatBean;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog goes into the shared progressDialog field so that onPostExecute or
			// onClear can dismiss it.
			progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.processing), true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			Log.started(TAG, "ClearHistoryTask.doInBackground()#started");
			// The last-message summary is reset before the stored messages are deleted.
			chatBean.setLastMessage(null);
			chatBean.setLastMessageTime(null);
			if (chatBean instanceof GroupChatBean) {
				xmppManager.deleteMessagesForRoom(((GroupChatBean) chatBean).getXmppRoom()
						.getRoomJid());
			} else {
				xmppManager.clearHistory(chatBean.getSessionId());
			}
			Log.finished(TAG, "ClearHistoryTask.doInBackground()#finished");
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			Log.started(TAG, "ClearHistoryTask.onPostExecute()#started");
			dismissProgressDialog();
			// The adapter is emptied locally instead of reloading from storage.
			if (chatHistoryAdapter != null) {
				chatHistoryAdapter.clearRecords();
				chatHistoryAdapter.notifyDataSetChanged();
			}
			Log.finished(TAG, "ClearHistoryTask.onPostExecute()#finished");
		}
	}
}
