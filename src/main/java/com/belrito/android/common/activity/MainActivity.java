/*
 * Runs the main screen after login. It builds action-bar tabs in the order the configuration
 * gives, plus a left navigation drawer, a connectivity bar and a current-calls strip, and on
 * tablets a right panel driven by rightPanelController. The activity implements many listener
 * interfaces, so fragments, the XMPP layer and the notification manager call back into it. It
 * routes those calls to tab fragments, which it finds by tag ("contacts", "call", "im", "history",
 * "rooms") through the static tabsAdapter; on tablets it uses the right panel instead, and on
 * phones it starts separate activities. Unread and missed counts reach tab badges through
 * notificationHandler. Chat starts on tablets are queued on a PauseHandler that onPause pauses and
 * onPostResume resumes.
 */
package com.belrito.android.common.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.adapter.CurrentCallsAdapter;
import com.belrito.android.common.adapter.LeftDrawerAdapter;
import com.belrito.android.common.adapter.TabsAdapter;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.configuration.OrderedTab;
import com.belrito.android.common.configuration.UCBuildTimeProperties;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.connection.ConnectionManager;
import com.belrito.android.common.contacts.avatars.OwnAvatarManager;
import com.belrito.android.common.fragments.ChatFragment;
import com.belrito.android.common.fragments.CommunicationFragment;
import com.belrito.android.common.fragments.ContactAddFragment;
import com.belrito.android.common.fragments.DialpadOverflowFragment;
import com.belrito.android.common.fragments.RightPanelController;
import com.belrito.android.common.fragments.ViewCallLogContactFragment;
import com.belrito.android.common.fragments.ViewContactFragment;
import com.belrito.android.common.fragments.ViewDirectoryContactFragment;
import com.belrito.android.common.listener.AddNewContactListener;
import com.belrito.android.common.listener.AddParticipantsListener;
import com.belrito.android.common.listener.ChatManagementListener;
import com.belrito.android.common.listener.CommunicationViewEventListener;
import com.belrito.android.common.listener.ConnectionEventListener;
import com.belrito.android.common.listener.ContactListListener;
import com.belrito.android.common.listener.GroupChatChooserListener;
import com.belrito.android.common.listener.GroupChatManagementListener;
import com.belrito.android.common.listener.GroupManagementListener;
import com.belrito.android.common.listener.GroupOverflowEventListener;
import com.belrito.android.common.listener.LeaveChatListener;
import com.belrito.android.common.listener.OnShowCallLogContactCardListener;
import com.belrito.android.common.listener.SingleChatChooserListener;
import com.belrito.android.common.listener.ViewContactDetailsListener;
import com.belrito.android.common.localization.OnLanguageChangedListener;
import com.belrito.android.common.module.BackgroundEventListener;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.common.notification.ApplicationNotificationManager;
import com.belrito.android.common.utils.IntentUtils;
import com.belrito.android.common.utils.PauseHandler;
import com.belrito.android.common.view.CallItem;
import com.belrito.android.common.view.listener.SelectionListener;
import com.belrito.android.common.webrtc.WebRtcSettingsActivity;
import com.belrito.android.service.NotificationService;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.utils.Log;
import com.belrito.android.xmpp.OwnAvatarChangedListener;
import com.belrito.android.xmpp.OwnPresenceChangedListener;
import com.belrito.android.xmpp.OwnPresenceManager;
import com.belrito.android.xmpp.XMPPChatManagerUIListener;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.contact.DirectoryContactsManager;
import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.xmpp.android.core.GuestIQ;
import com.belrito.xmpp.android.core.XmppRoom;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.extended.Addressbook;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.belrito.xmpp.android.extended.Group;
import com.welmelin.android.common.tab.CallLogTabFragment;
import com.welmelin.android.common.tab.ChatTabFragment;
import com.welmelin.android.common.tab.ContactTabFragment;
import com.welmelin.android.common.tab.DialpadTabFragment;
import com.welmelin.android.common.tab.RoomsTabFragment;
import com.welmelin.android.common.tab.TabAdapter;
import com.welmelin.android.common.ui.setting.CallSettings;
import com.welmelin.android.common.ui.setting.CallSettingsActivity;
import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.util.GuestClientUtils;
import com.welmelin.android.common.util.ResUtils;
import com.welmelin.android.common.util.SmileyHelper;
import com.welmelin.android.common.util.StringUtils;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import java.util.ArrayList;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smackx.GroupChatInvitation;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * Callbacks from all these interfaces can arrive while the activity is in any state. The ones that
 * touch views either go through runOnUiThread or use the posting override of
 * supportInvalidateOptionsMenu. Tab fragments are always fetched by tag and null-checked, because
 * a tab may not exist for the current configuration.
 */
public class MainActivity extends CommunicationActivity implements DialpadOverflowFragment.OnDialpadOverflowEventListener,
                                                                  AddNewContactListener,
                                                                  AddParticipantsListener,
                                                                  ChatManagementListener,
                                                                  CommunicationViewEventListener,
                                                                  ContactListListener, GroupChatChooserListener,
                                                                  GroupChatManagementListener, GroupManagementListener,
                                                                  GroupOverflowEventListener, LeaveChatListener,
                                                                  OnShowCallLogContactCardListener,
                                                                  SingleChatChooserListener,
                                                                  ViewContactDetailsListener,
                                                                  OnLanguageChangedListener, BackgroundEventListener,
                                                                  SelectionListener, OwnAvatarChangedListener,
                                                                  OwnPresenceChangedListener,
                                                                  ChatTabFragment.OnChatEventListener,
                                                                  ContactTabFragment.OnStartChatEventListener {

    private static final String TAG = Log.getTagClient(MainActivity.class);

    // This message type is used for creating a group chat; Used for calling group chat from other classes
    public static final int PICK_GROUP_CHAT_PARTICIPANTS = 2678;
    // This message type is used for creating a single chat; Used for calling single chat from other classes
    public static final int PICK_SINGLE_CHAT_PARTICIPANT = 3456;

    // onNewIntent matches this action and reads the number to dial from the
    // EXTRA_REMOTE_CONTACT_URI string extra, then dials it with the user's outgoing call option.
    public static final String ACTION_NATIVE_CALL_PRIVILEGED = "android.intent.action.CALL_PRIVILEGED"; //$NON-NLS-1$

    // onNewIntent handles these two actions: voicemail dials the voicemail service, and missed
    // calls opens the history tab and cancels the missed-calls notification.
    public static final String ACTION_VOICEMAIL = "action_voicemail"; //$NON-NLS-1$
    public static final String ACTION_MISSED_CALLS = "action_missed_calls"; //$NON-NLS-1$

    // Sent by the chat notification; on a tablet it may show the chat list or open a single chat,
    // and on a phone it opens the chat activity.
    public static final String ACTION_XMPP_MESSAGE = "action_xmpp_message"; //$NON-NLS-1$

    // Default-preferences key set to true the first time the Wi-Fi sleep policy dialog is shown,
    // so the dialog appears at most once per install.
    private static final String IS_WIFI_POLICY_DIALOG_SHOWN = "IS_WIFI_POLICY_DIALOG_SHOWN";
    public static final String ACTION_BG_EVENT = "action_bg_event";

    // Estimated toast height in density-independent pixels, scaled by screen density in
    // showTabTitleToast; at density 2.0 this gives 96 pixels.
    private static final int ESTIMATED_TOAST_HEIGHT_DIPS = 48;

    // With setOffscreenPageLimit(4), four pages on each side of the current one stay alive. With
    // at most five tabs, every tab fragment is kept once created.
    private ViewPager viewPager;

    // Static, so it outlives a single instance; each onCreate replaces it with a new adapter bound
    // to that instance's action bar and pager.
    private static TabsAdapter tabsAdapter;

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    private TextView leftDrawerSignOutLabel;

    // Shown or hidden only by switchConnectivityBar, which sets the label to the reason that calls
    // and/or chat are unavailable.
    private RelativeLayout connectivity_bar;
    private TextView connectivity_label;

    // Visible only while the call controller reports at least one current call; see
    // updateCurrentCalls.
    LinearLayout current_calls_layout;
    ListView current_calls;

    // Created lazily on the first non-empty call list and afterwards only refreshed through
    // updateCalls, so the ListView keeps one adapter.
    CurrentCallsAdapter currentCallsAdapter;

    // Taken from the application in the constructor; onCreate registers connectionEventListener
    // with it.
    private ConnectionManager connectionManager;

    // Both progress dialogs are built on the UI thread when an XMPP-only login or logout starts,
    // and closed by dismissDialogs.
    private ProgressDialog xmppConnectDialog;
    private ProgressDialog xmppDisconnectDialog;

    // Language saved at creation; onResume compares it with the stored preference and calls
    // onLanguageChanged when the two differ.
    private String usedLanguage;

    private OwnAvatarManager ownAvatarManager;

    private OwnPresenceManager ownPresenceManager;

    // default selected tab for UMS
    private String defaultTagName;

    // first tag name for handling visibility cases
    private String firstTagName;

    // Stays false while onCreate adds tabs, so TabSwitchListener can hold back onTabSelected for
    // the rooms tab during setup; it is set to true once every tab exists.
    private boolean areTabsInitialized;

    private View drawer;

    private LeftDrawerAdapter leftDrawerAdapter;

    // Assigned only in the tablet branch of onCreate, so it stays null on phones; only tablet
    // paths use it.
    private ImageButton fullScreenButton;

    // The header views exist only in the tablet action-bar custom view; the setHeader* methods and
    // onPrepareOptionsMenu depend on them being assigned.
    private RelativeLayout header;

    private ImageView header_icon;
    private ImageView header_badge;
    private TextView header_title;
    private TextView header_count;

    // Own-presence row at the top of the drawer; hidden when XMPP is disabled, otherwise filled by
    // updatePresenceIcon.
    private View ownPresenceLayout;
    private ImageView ownAvatarImageView;
    private TextView ownNameTextView;
    private TextView ownPresenceTextView;
    private TextView ownMessageTextView;

    // Runs before onCreate. notificationHandler is already assigned here because field
    // initializers run before the constructor body, even though the field is declared further
    // down. Badge updates are posted rather than applied now because no tab views exist until
    // onCreate builds them.
    public MainActivity() {
        connectionManager = app.getConnectionManager();

        ownAvatarManager = app.getOwnAvatarManager();
        ownPresenceManager = app.getOwnPresenceManager();

        // The count travels in msg.obj, but handleMessage ignores it and rereads app.getVMCount(),
        // so a stale count can't reach the badge.
        int vmCount = app.getVMCount();
        if (vmCount > 0) {
            Message msg = new Message();
            msg.what = VOICEMAIL_ARRIVED;
            msg.obj = vmCount;
            notificationHandler.sendMessage(msg);
        }

        int missedCallsCount = app.getNewMissedCallsCount();
        if (missedCallsCount > 0) {
            notificationHandler.sendEmptyMessage(MISSED_CALL);
        }

        // A positive number of pending chat notification URIs posts MESSAGE_ARRIVED, so the chat
        // tab badge shows the backlog after the tabs are built.
        int newChatCount = MockMSRPChatManager.getInstance().getNotificationUrisSize();
        if (newChatCount > 0) {
            notificationHandler.sendEmptyMessage(MESSAGE_ARRIVED);
        }

        // Each callback only posts a message type. notificationHandler rereads the live counts, so
        // an "arrived" event and a "read" event take the same refresh path, and callbacks from any
        // thread end up on the handler's looper.
        messageNotifiable = new ApplicationNotificationManager.MessageNotifiable() {

            @Override
            public void onMessageArrived() {
                Log.d(TAG, "onMessageArrived()"); //$NON-NLS-1$
                notificationHandler.sendEmptyMessage(MESSAGE_ARRIVED);
            }

            @Override
            public void onMessageRead() {
                Log.d(TAG, "onMessageRead()"); //$NON-NLS-1$
                notificationHandler.sendEmptyMessage(MESSAGE_READ);
            }

            // The voicemail count passed in is stored as msg.obj, like in the constructor, but the
            // handler uses app.getVMCount() instead.
            @Override
            public void onVoicemailArrived(int voicemailCount) {
                Log.d(TAG, "onVoicemailArrived()"); //$NON-NLS-1$
                Message msg = new Message();
                msg.what = VOICEMAIL_ARRIVED;
                msg.obj = voicemailCount;
                notificationHandler.sendMessage(msg);
            }

            @Override
            public void onVoicemailRead() {
                Log.d(TAG, "onVoicemailRead()"); //$NON-NLS-1$
                notificationHandler.sendEmptyMessage(VOICEMAIL_READ);
            }

            @Override
            public void onMissedCall() {
                Log.d(TAG, "onMissedCall()"); //$NON-NLS-1$
                notificationHandler.sendEmptyMessage(MISSED_CALL);
            }

            @Override
            public void onMissedCallRead() {
                Log.d(TAG, "onMissedCallRead()"); //$NON-NLS-1$
                notificationHandler.sendEmptyMessage(MISSED_CALL_READ);
            }

        };
        // Registered once per instance and removed in onDestroy with the same object.
        app.getAppNotificationManager().addMessageNotifiable(messageNotifiable);
    }

    // Carries chat-start and show-chat-list requests from onNewIntent and initiateChat(ChatBean).
    // onPause calls pause() and onPostResume calls resume(); storeMessage answers true for every
    // message.
    private PauseHandler handler = new PauseHandler() {

        @Override
        protected boolean storeMessage(Message message) {
            return true;
        }

        @Override
        protected void processMessage(Message message) {
            // msg.obj holds the chat's session id or contact URI. The chat starts only while XMPP
            // is connected; otherwise the request is dropped without notice.
            if (message.what == MESSAGE_TYPE_STARTCHAT) {
                String sipUri = (String) message.obj;
                if (app.isXmppConnected()) {
                    initiateChat(sipUri);
                }
            } else if (message.what == MESSAGE_TYPE_SHOWCHATS) {
                showChatList();
            }
        }

    };

    private ApplicationNotificationManager.MessageNotifiable messageNotifiable;

    // Supplies the right panel as the container id the base class asks for through
    // getCommunicationViewId.
    @Override
    int getCommunicationViewId() {
        return R.id.right_panel;
    }

    // Steps must run in this order. super.onCreate first, then the login and configuration guard,
    // then the content view, action bar, drawer and tabs. onPostCreate and the menu callbacks rely
    // on drawerToggle and tabsAdapter being set here.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate()#started this=" + this.toString());
        super.onCreate(savedInstanceState);

        UCConfiguration ucConfiguration = app.getUCConfiguration();

        // Everything below needs a logged-in user and a configuration. A logged-out user has
        // been sent to LauncherActivity by the base class, and the finished screen goes no
        // further.
        if (!app.isLoggedIn() || ucConfiguration == null) {
            return;
        }

        // Requests a 32-bit window pixel format with an unused alpha byte.
        getWindow().setFormat(PixelFormat.RGBX_8888);

        // Registered before the views below are looked up. handleConnectivityChange later posts
        // its view work through runOnUiThread.
        connectionManager.setConnectionEventListener(connectionEventListener);
        app.getXmppManager().setChatManagementListener(this);

        // The smiley map is built on a background thread so it does not delay the first frame;
        // failures are only logged.
        new InitThread().start();
        // Pending dialogs are shown by DialogActivity. NEW_TASK together with SINGLE_TOP reuses an
        // instance already on top instead of stacking another one.
        if (DialogActivity.hasDialogs()) {
            Log.d(TAG, "MainActivity:start dialog activity"); //$NON-NLS-1$

            Intent dialogIntent = new Intent(this, DialogActivity.class);
            dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(dialogIntent);
        }

        // Must come before every findViewById below; those lookups return views from this layout.
        setContentView(R.layout.main);

        // On a tablet the right panel starts on the welcome fragment. On a phone both the panel
        // and its separator are removed from layout.
        if (app.isTablet() == true) {
            findViewById(R.id.right_panel).setVisibility(View.VISIBLE);
            rightPanelController.showFragment(RightPanelController.WELCOME_FRAGMENT_TAG);
        } else {
            findViewById(R.id.right_separator).setVisibility(View.GONE);
            findViewById(R.id.right_panel).setVisibility(View.GONE);
        }

        connectivity_bar = (RelativeLayout) findViewById(R.id.connectivity_bar);
        connectivity_label = (TextView) findViewById(R.id.connectivity_label);

        current_calls_layout = (LinearLayout) findViewById(R.id.current_calls_layout);
        current_calls = (ListView) findViewById(R.id.current_calls);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // Tab navigation mode is needed for the addTab calls in createTab to show tabs in the
        // action bar.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // Tablets replace the title with a custom view that holds the full-screen toggle, the
        // rooms button and the conversation header.
        if (app.isTablet() == true) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(R.layout.tablet_action_bar_custom_view);
            fullScreenButton = (ImageButton) actionBar.getCustomView().findViewById(R.id.full_screen_button);
            // Flips the left panel and separator between VISIBLE and GONE and swaps the icon.
            // onPrepareOptionsMenu chooses the same icons from the same visibility, so the two
            // stay in step.
            fullScreenButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    View leftPanel = findViewById(R.id.left_panel);
                    if (leftPanel.getVisibility() == View.VISIBLE) {
                        leftPanel.setVisibility(View.GONE);
                        findViewById(R.id.right_separator).setVisibility(View.GONE);
                        fullScreenButton.setImageResource(R.drawable.action_shrink_left_selector);
                    } else {
                        leftPanel.setVisibility(View.VISIBLE);
                        findViewById(R.id.right_separator).setVisibility(View.VISIBLE);
                        fullScreenButton.setImageResource(R.drawable.action_expand_left_selector);
                    }
                }
            });

            // A title id of 0 means no rooms feature is available, so the button is hidden;
            // otherwise it opens room search or joins the user's own room.
            int title = getRoomsTitleId();

            View roomsButton = actionBar.getCustomView().findViewById(R.id.rooms_button);
            if (title != 0) {
                roomsButton.setVisibility(View.VISIBLE);
                roomsButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        searchChatRoomsSelected();
                    }
                });
            } else {
                roomsButton.setVisibility(View.GONE);
            }

            header = (RelativeLayout) actionBar.getCustomView().findViewById(R.id.header);
            header_icon = (ImageView) header.findViewById(R.id.header_icon);
            header_badge = (ImageView) header.findViewById(R.id.header_badge);
            header_title = (TextView) header.findViewById(R.id.header_title);
            header_count = (TextView) header.findViewById(R.id.header_count);
        }

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer = findViewById(R.id.left_drawer);
        // Asks for confirmation through signOut and closes the drawer at once, whatever the
        // answer.
        findViewById(R.id.left_drawer_sigout_view).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                signOut();
                drawerLayout.closeDrawer(drawer);
            }
        });

        leftDrawerSignOutLabel = (TextView) findViewById(R.id.left_drawer_sigout_view);

        ownPresenceLayout = findViewById(R.id.left_drawer_own_presence_view);
        ownAvatarImageView = (ImageView) ownPresenceLayout.findViewById(R.id.own_avatar);
        ownNameTextView = (TextView) ownPresenceLayout.findViewById(R.id.own_name);
        ownPresenceTextView = (TextView) ownPresenceLayout.findViewById(R.id.own_presence);
        ownMessageTextView = (TextView) ownPresenceLayout.findViewById(R.id.own_message);

        // Without XMPP there is no presence to show, so the presence row is hidden and the action
        // bar uses the static logo. With XMPP, updatePresenceIcon sets the action bar icon to the
        // user's status icon.
        if (!app.isXmppEnabled()) {
            ownPresenceLayout.setVisibility(View.GONE);
            actionBar.setIcon(R.drawable.logo_top);
            actionBar.setLogo(R.drawable.logo_top);
        } else {
            ownPresenceLayout.setVisibility(View.VISIBLE);

            ownPresenceLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    handlePresenceButton();
                    drawerLayout.closeDrawer(drawer);
                }
            });

            updatePresenceIcon();
        }

        // Paired with removeOwnAvatarChangedListener in onDestroy.
        ownAvatarManager.addOwnAvatarChangedListener(this);

        ListView drawerList = (ListView) findViewById(R.id.left_drawer_list_view);

        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        // The drawer list holds integer item codes; DrawerItemClickListener maps each code back to
        // an action.
        leftDrawerAdapter = new LeftDrawerAdapter(this, generateLeftDrawerContent());
        drawerList.setAdapter(leftDrawerAdapter);

        drawerList.setOnItemClickListener(new DrawerItemClickListener());

        // Opening or closing the drawer invalidates the menu, which goes through the posting
        // override below. Opening also hides the soft keyboard so it doesn't cover the drawer.
        drawerToggle = new ActionBarDrawerToggle(this,                  // host Activity
                                                 drawerLayout,         // DrawerLayout object
                                                 R.drawable.sidebar_menu_button,  // nav drawer image to replace 'Up' caret
                                                 R.string.drawer_open,  // "open drawer" description for accessibility
                                                 R.string.drawer_close  // "close drawer" description for accessibility
        ) {

            @Override
            public void onDrawerClosed(View view) {
                supportInvalidateOptionsMenu(); // creates call to
                                                // onPrepareOptionsMenu()
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                supportInvalidateOptionsMenu(); // creates call to
                                                // onPrepareOptionsMenu()
                ContextUtils.hideSoftInput(MainActivity.this, drawerLayout);
            }
        };

        // Set the drawer toggle as the DrawerListener
        drawerLayout.setDrawerListener(drawerToggle);

        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setBackgroundResource(android.R.color.white);
        viewPager.setOffscreenPageLimit(4);

        // Must exist before any createTab call, because createTab registers each fragment with it.
        tabsAdapter = new TabsAdapter(this, actionBar, viewPager);

        // Builds tabs in configured order and ignores unknown names. "rooms" is skipped on
        // tablets, which use the action-bar rooms button instead. For example, with list
        // ["im","contacts"], login tab "im" and XMPP off: handleChatTab resets defaultTagName to
        // the still-null firstTagName, contacts then becomes firstTagName, and the empty check
        // below makes "contacts" the initial tab.
        ArrayList<OrderedTab> orderedTabsList = ucConfiguration.getOrderedTabsList();

        defaultTagName = ucConfiguration.getTabSelectedOnLogin();
        firstTagName = null;

        if (orderedTabsList != null) {
            for (OrderedTab orderedTab : orderedTabsList) {
                if ("contacts".equals(orderedTab.getName())) {
                    handleContactsTab();
                } else if ("call".equals(orderedTab.getName())) {
                    handleDialpadTab();
                } else if ("im".equals(orderedTab.getName())) {
                    handleChatTab();
                } else if ("history".equals(orderedTab.getName())) {
                    handleCallLogsTab();
                } else if ("rooms".equals(orderedTab.getName())) {
                    if (!app.isTablet()) {
                        handleMyRoomTab();
                    }
                }
            }
        } else {
            // With no configured order, the fixed order is contacts, call, im, history and rooms
            // (rooms on phones only). Each handler still applies its own feature or licence check.
            handleContactsTab();
            handleDialpadTab();
            handleChatTab();
            handleCallLogsTab();
            if (!app.isTablet()) {
                handleMyRoomTab();
            }
        }
        // Set before setInitialTab, so selecting the initial tab, even "rooms", notifies its
        // fragment normally.
        areTabsInitialized = true;
        // No login tab configured, or the configured one was dropped, so the first tab actually
        // created is used.
        if (TextUtils.isEmpty(defaultTagName)) {
            defaultTagName = firstTagName;
        }

        tabsAdapter.setInitialTab(defaultTagName);

        tabsAdapter.setListeners();

        app.getOwnPresenceManager().addOwnPresenceChangedListener(this);

        usedLanguage = UCSharedPreference.getLanguage();

        // Tablets are fixed to landscape in either direction and phones to portrait.
        if (app.isTablet() == true) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The dialog appears only when the build enables it, it has never been shown, and the
        // Wi-Fi sleep policy is not "never". A missing setting also counts as "not never".
        boolean isPolicyDialogShown =
                PreferenceManager.getDefaultSharedPreferences(this).getBoolean(IS_WIFI_POLICY_DIALOG_SHOWN, false);

        if (UCBuildTimeProperties.SHOULD_SHOW_WIFI_POLICY_DIALOG && !isPolicyDialogShown) {

            try {

                if (android.provider.Settings.System.getInt((getContentResolver()),
                                                            (android.provider.Settings.System.WIFI_SLEEP_POLICY))
                        != android.provider.Settings.System.WIFI_SLEEP_POLICY_NEVER) {
                    showSleepPolicyDialog();
                }
            } catch (Settings.SettingNotFoundException e) {
                showSleepPolicyDialog();
            }

        }
    }

    // Runs SmileyHelper.initSmileysMap off the UI thread. Any exception is logged and the thread
    // ends.
    class InitThread extends Thread {
        @Override
        public void run() {
            try {
                SmileyHelper.initSmileysMap(MainActivity.this);
            } catch (Exception e) {
                Log.e(Log.getTagClient(getClass()), "", e);
            }
        }
    }

    // The shown flag is written as soon as the dialog appears, not when a button is pressed, so
    // closing it in any way still counts as shown. commit() writes the preference synchronously.
    private void showSleepPolicyDialog() {
        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this);
        builder.setTitle(getString(R.string.wifi_sleep_policy));
        builder.setMessage(getString(R.string.wifi_sleep_policy_body_message));
        // Tries the Wi-Fi IP settings screen first and falls back to the general Wi-Fi settings.
        // If neither exists, nothing opens, but the dialog is still dismissed.
        builder.setPositiveButton(R.string.settings_button, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                try {
                    startActivity(new Intent(Settings.ACTION_WIFI_IP_SETTINGS));
                } catch (ActivityNotFoundException e) {
                    try {
                        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    } catch (ActivityNotFoundException e1) {
                        // no Wi-Fi settings screen available
                    }
                }

                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.skip, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        ThemedAlertDialog dialog = builder.build();
        dialog.show();

        SharedPreferences.Editor preferenceEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        preferenceEditor.putBoolean(IS_WIFI_POLICY_DIALOG_SHOWN, true);
        preferenceEditor.commit();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Pass any configuration change to the drawer toggle
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    // The contacts tab has no feature check, so it is always created. It becomes firstTagName only
    // if no tab came before it.
    private void handleContactsTab() {
        createTab("contacts",
                  R.string.tabname_contact,
                  getResources().getDrawable(R.drawable.tab_contacts),
                  ContactTabFragment.class);

        if (firstTagName == null) {
            firstTagName = "contacts";
        }
    }

    private void handleDialpadTab() {
        createTab("call",
                  R.string.tabname_call,
                  getResources().getDrawable(R.drawable.tab_dialpad),
                  DialpadTabFragment.class);
        if (firstTagName == null) {
            firstTagName = "call";
        }
    }

    // The chat tab needs XMPP. Without it, a login tab of "im" falls back to whichever tab came
    // first so far, which may still be null; onCreate resolves null later.
    private void handleChatTab() {

        if (app.isXmppEnabled()) {
            createTab("im",
                      R.string.tabname_chat,
                      getResources().getDrawable(R.drawable.tab_chat),
                      ChatTabFragment.class);
            if (firstTagName == null) {
                firstTagName = "im";
            }
        } else {
            if ("im".equals(defaultTagName)) {
                defaultTagName = firstTagName;
            }
        }

    }

    // The history tab depends on the call-log licence, with the same fallback for a login tab of
    // "history" as for chat.
    private void handleCallLogsTab() {
        if (LicenseManager.getInstance().isCallogsLicensed()) {
            createTab("history",
                      R.string.tabname_history,
                      getResources().getDrawable(R.drawable.tab_calllog),
                      CallLogTabFragment.class);
            if (firstTagName == null) {
                firstTagName = "history";
            }
        } else {
            if ("history".equals(defaultTagName)) {
                defaultTagName = firstTagName;
            }
        }
    }

    // Needs my room or project rooms to be enabled and a non-zero title. The title is 0 when XMPP
    // is off, and in that case no tab is created and firstTagName is left as it was.
    private void handleMyRoomTab() {
        if (app.getUCConfiguration().isMyRoomEnabled() || app.getUCConfiguration().areProjectRoomsEnabled()) {
            int title = getRoomsTitleId();
            if (title != 0) {
                createTab("rooms",
                          title,
                          getResources().getDrawable(R.drawable.tab_rooms),
                          RoomsTabFragment.class);
                if (firstTagName == null) {
                    firstTagName = "rooms";
                }
            }
        } else {
            if ("rooms".equals(defaultTagName)) {
                defaultTagName = firstTagName;
            }
        }

    }

    // Project rooms take priority: with XMPP on and both features enabled, the title is
    // search_chat_rooms. With XMPP off the result is always 0, which callers read as "no rooms
    // UI".
    private int getRoomsTitleId() {
        UCConfiguration ucConfiguration = app.getUCConfiguration();
        int title = 0;
        if (app.isXmppEnabled()) {
            if (ucConfiguration.areProjectRoomsEnabled()) {
                title = R.string.search_chat_rooms;
            } else if (ucConfiguration.isMyRoomEnabled()) {
                title = R.string.my_room;
            }
        }
        return title;
    }

    // The fragment is registered with tabsAdapter first and then the action-bar tab is added, so
    // pager positions and tab positions line up. The tab's tag is the same string that every later
    // getItemByTag or getTabByTag lookup uses.
    private void createTab(String tag, final int tabNameResId, Drawable drawable, Class fragment) {
        tabsAdapter.addTab(tag, drawable, fragment);
        final RelativeLayout tabLayout =
                (RelativeLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                                                                                                     .inflate(R.layout.tabcontent,
                                                                                                              null);

        final ImageView icon = (ImageView) tabLayout.findViewById(R.id.tab_icon);

        icon.setImageDrawable(drawable);
        tabLayout.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                                                             ActionBar.LayoutParams.MATCH_PARENT));

        final ActionBar.Tab tab = getSupportActionBar().newTab()
                     .setTag(tag)
                     .setCustomView(tabLayout)
                     .setTabListener(new TabSwitchListener<Fragment>());

        // Tabs show only an icon, so a long press gives haptic feedback and shows the tab's name
        // in a toast placed next to it.
        tab.getCustomView().setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                showTabTitleToast(v, getString(tabNameResId));
                return true;
            }
        });

        // The custom view takes its own clicks, so selection is forwarded to the action bar
        // explicitly.
        tab.getCustomView().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getSupportActionBar().selectTab(tab);
            }
        });

        getSupportActionBar().addTab(tab);
    }

    // Places a short toast centered on the view: above the view, or below it when the view's top
    // is nearer the screen top than one estimated toast height. Example: view at x 100, y 50,
    // width 200, height 80, screen width 1080, density 2, display frame top 25. Then midx is 200,
    // the x offset is -340, the estimate is 96, and 50 < 96 gives a y offset of 25 + 80 = 105
    // below. Empty text returns false and shows nothing.
    public static boolean showTabTitleToast(View view, CharSequence text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }

        final int[] screenPos = new int[2];
        final Rect displayFrame = new Rect();
        view.getLocationOnScreen(screenPos);
        view.getWindowVisibleDisplayFrame(displayFrame);

        final Context context = view.getContext();
        final int width = view.getWidth();
        final int height = view.getHeight();
        final int midx = screenPos[0] + width / 2;

        final int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        final int estimatedToastHeight =
                (int) (ESTIMATED_TOAST_HEIGHT_DIPS * context.getResources().getDisplayMetrics().density);

        Toast tabTitleToast = Toast.makeText(context, text, Toast.LENGTH_SHORT);

        // Gravity offsets are measured from the top of the visible display frame, which is why
        // displayFrame.top is subtracted from the view's screen y.
        final boolean showBelow = screenPos[1] < estimatedToastHeight;
        if (showBelow) {
            // Show below
            // Offsets are after decorations like the status bar (if any)
            tabTitleToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL,
                                     (midx - screenWidth / 2),
                                     (screenPos[1] - displayFrame.top) + height);
        } else {
            // Show above
            // Offsets are after decorations like the status bar (if any)
            tabTitleToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL,
                                     (midx - screenWidth / 2),
                                     (screenPos[1] - displayFrame.top) - estimatedToastHeight);
        }
        tabTitleToast.show();
        return true;
    }

    /**
     * Called only when a new intent is sent to an already created activity
     * eg. from notification
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Every action is ignored while logged out; onResume then sends the user to the launcher.
        if (app.isLoggedIn()) {
            String action = intent.getAction();
            // The chat notification is cancelled first. On a tablet, more than one pending chat
            // notification opens the chat list, and exactly one opens that chat from the
            // contact-URI extra. Both go through the pausable handler after 100 ms. A phone opens
            // the chat activity directly.
            if (ACTION_XMPP_MESSAGE.equals(action)) {
                Log.d(TAG, "onNewIntent#ACTION_MESSAGE");
                app.getAppNotificationManager().cancelXMPPMessage();
                if (app.isTablet() == true) {
                    if (MockMSRPChatManager.getInstance().getNotificationUrisSize() > 1) {
                        Message msg = handler.obtainMessage(MESSAGE_TYPE_SHOWCHATS);
                        handler.sendMessageDelayed(msg, 100);
                    } else {
                        Bundle bundle = intent.getExtras();
                        if (bundle != null) {
                            Message msg = handler.obtainMessage(MESSAGE_TYPE_STARTCHAT);
                            msg.obj = bundle.getString(ApplicationNotificationManager.EXTRA_CONTACT_URI);
                            handler.sendMessageDelayed(msg, 100);
                        }
                    }
                } else {
                    Bundle bundle = intent.getExtras();
                    if (bundle != null) {
                        CallActivity.launchChatActivity(this,
                                bundle.getString(ApplicationNotificationManager.EXTRA_CONTACT_URI));
                    }
                }
            } else if (ACTION_NATIVE_CALL_PRIVILEGED.equals(action)) {

                // The dialled string comes from this extra and is placed with the outgoing call
                // option from CallSettings.
                String number = intent.getStringExtra("com.belrito.android.common.activity.MainActivity.EXTRA_REMOTE_CONTACT_URI");

                CallHelper helper = new CallHelper(this);
                int callOption = CallSettings.getInstance().getOutgoingCallOption();
                helper.makeVoiceCall(number, callOption);

            } else if (ACTION_VOICEMAIL.equals(action)) {
                new CallHelper(this).makeVoicemailCall();
            } else if (ACTION_MISSED_CALLS.equals(action)) {
                switchToCallLogTab();
                app.getAppNotificationManager().cancelMissedCallsNotification();
            } else if ("view_pending_list".equals(action)) {
                switchToMyRoomTab();
            }
        }
    }

    // The OK button clears directory contacts and then disconnects. Cancel has no listener, so the
    // dialog only closes.
    public void signOut() {
        new ThemedAlertDialog.Builder(this).setMessage(R.string.exitconfirm)
                     .setTitle(R.string.signout)
                     .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                         public void onClick(DialogInterface dialog, int whichButton) {
                             dialog.dismiss();
                             DirectoryContactsManager.getInstance().clear();
                             disconnectFromServer();
                         }
                     })
                     .setNegativeButton(R.string.cancel, null)
                     .build()
                     .show();
    }

    // Tab fragments are cleared while they still exist, then LoginActivity is started with
    // ACTION_LOGOUT as a single-top intent, and this activity finishes.
    private void disconnectFromServer() {
        Log.d(TAG, "[reconnect] disconnectFromServer");
        clear();
        Intent logoutIntent = IntentUtils.createSingleTopActivityIntent(this, LoginActivity.class);
        logoutIntent.setAction(LoginActivity.ACTION_LOGOUT);
        startActivity(logoutIntent);
        finish();
        Log.d(TAG, "[reconnect] disconnectFromServer finish");
    }

    // The drawer toggle gets the first chance, so the home button opens the drawer. pre_webrtc is
    // not in the chain below, so after starting its activity the item also reaches the super call.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        // Handle item selection
        if (item.getItemId() == R.id.pre_webrtc) {
            Intent intent = new Intent(this, WebRtcSettingsActivity.class);
            startActivity(intent);
        }

        if (item.getItemId() == R.id.signout) {
            signOut();
        } else if (item.getItemId() == R.id.new_chat_single) {
            startNewSingleChat();
        } else if (item.getItemId() == R.id.new_chat_group) {
            startNewGroupChatChooser(null);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    // The chosen buddy comes back in onActivityResult under PICK_SINGLE_CHAT_PARTICIPANT.
    @Override
    public void startNewSingleChat() {
        // shows chat participant chooser
        Intent intent = new Intent(this, SingleChatChooserActivity.class);
        startActivityForResult(intent, PICK_SINGLE_CHAT_PARTICIPANT);
    }

    // With project rooms, opens room search. Otherwise joins the user's own room, except on a
    // tablet when that room is already joined, where the call returns early so the room is not
    // joined twice.
    private void searchChatRoomsSelected() {
        if (app.getUCConfiguration().areProjectRoomsEnabled()) {
            Intent intent = new Intent(this, SearchRoomsActivity.class);
            startActivity(intent);
        } else {
            if (app.isTablet()) {
                MultiUserChat myRoom =
                        app.getXmppManager().getRoom(MockMSRPChatManager.getInstance().getOwnRoomId());
                if (myRoom != null && myRoom.isJoined()) {
                    return;
                }
            }
            app.getXmppManager().joinOwnRoom();
        }
    }

    private void handleAboutButton() {
        Intent intent = new Intent(this, AboutActivity.class);
        startActivity(intent);
    }

    private void handleSettingsButton() {
        Intent intent = new Intent(this, com.welmelin.android.common.ui.setting.Settings.class);
        startActivity(intent);
    }

    // Sends the group id and the ids of its current members to the group editor; onEditGroup
    // builds the id list as strings.
    @Override
    public void onUpdateGroup(int groupId, ArrayList<String> contacts) {
        Intent intent = new Intent(this, ContactGroupActivity.class);
        intent.putExtra(ContactGroupActivity.GROUP_ID_EXTRA, groupId);
        intent.putExtra(ContactGroupActivity.IN_GROUP_BUDDIES, contacts);
        startActivity(intent);
    }

    @Override
    public void onCreateNewGroup() {
        startActivity(new Intent(this, ContactGroupActivity.class));
    }

    // A null bean starts a new group chat. A bean adds participants to that chat, whose session id
    // comes back in the result so onMultipleParticipantsChosen can tell the two cases apart.
    @Override
    public void startNewGroupChatChooser(ChatBean currentChatBean) {
        // shows chat participants chooser
        Intent intent = GroupChatChooserActivity.newIntent(this, currentChatBean);
        startActivityForResult(intent, PICK_GROUP_CHAT_PARTICIPANTS);
    }

    private void handlePresenceButton() {
        Intent presenceEditIntent = new Intent(this, PresenceEditActivity.class);
        startActivity(presenceEditIntent);
    }

    // Back works in layers. First the right panel pops a fragment. If nothing was popped and a
    // later tab is selected, the first tab is selected. On the first tab the task goes to the
    // background instead of finishing, unless the contacts tab is present and refuses. The menu is
    // refreshed in every case.
    @Override
    public void onBackPressed() {
        if (rightPanelController.popFragment() == false) {
            if (canGoToBackground()) {
                Fragment contactTab = tabsAdapter.getItemByTag("contacts");
                if (contactTab != null && contactTab.isAdded()) {
                    if (((ContactTabFragment) contactTab).canGoBackground()) {
                        moveTaskToBack(true);
                    }
                } else {
                    moveTaskToBack(true);
                }
            }
        }
        supportInvalidateOptionsMenu();
    }

    // Has a side effect: when a later tab is selected it switches to tab 0 and returns false, so
    // two back presses are needed from a later tab.
    public boolean canGoToBackground() {
        boolean canGo = false;
        if (getSupportActionBar().getSelectedNavigationIndex() > 0) {
            getSupportActionBar().setSelectedNavigationItem(0);
        } else {
            canGo = true;
        }
        return canGo;
    }

    // Undoes the registrations made in the constructor and onCreate, so the long-lived managers
    // drop their reference to this instance. Exceptions from super.onDestroy are swallowed.
    @Override
    protected void onDestroy() {
        Log.d(TAG, "[reconnect] onDestroy");
        dismissDialogs();

        app.getXmppManager().unregisterChatListener(XMPPChatManagerUIListener.getInstance(this));
        app.getAppNotificationManager().removeMessageNotifiable(messageNotifiable);
        ownAvatarManager.removeOwnAvatarChangedListener(this);
        app.getOwnPresenceManager().removeOwnPresenceChangedListener(this);
        try {
            super.onDestroy();
        } catch (Exception e) {
            // ignored
        }
    }

    // A logged-out user is sent to the launcher and this screen finishes. Otherwise the selected
    // tab refreshes and a language change made elsewhere is applied. Keyboard-hidden input mode is
    // set each time.
    @Override
    protected void onResume() {
        super.onResume();
        if (!app.isLoggedIn()) {
            Intent launcherIntent = IntentUtils.createSingleTopActivityIntent(this, LauncherActivity.class);
            startActivity(launcherIntent);
            finish();
        } else {
            refresh();
            String currentAppLanguage = UCSharedPreference.getLanguage();
            if (!currentAppLanguage.equals(usedLanguage)) {
                usedLanguage = currentAppLanguage;
                onLanguageChanged();
            }

            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
    }

    // Each reminder shows at most once because its preference flag is cleared before the dialog
    // starts. Each also needs its configuration switch to be on.
    @Override
    protected void onStart() {
        super.onStart();

        if (UCSharedPreference.shouldShowAnywhereReminder()
            && app.getUCConfiguration().isBroadworksAnywhereMandatory()) {
            UCSharedPreference.setShowAnywhereReminder(false);
            createAnywhereRemindDialog();
        }

        if (UCSharedPreference.shouldShowWelcomeDialog() && app.getUCConfiguration().isWelcomeDialogEnabled()) {
            UCSharedPreference.setShowWelcomeDialog(false);
            createWelcomeDialog();
        }
    }

    // The pausable handler resumes only after the activity is fully resumed, so queued chat
    // requests run against live fragments. Current calls are redrawn at the same point.
    @Override
    protected void onPostResume() {
        super.onPostResume();
        handler.resume();
        updateCurrentCalls();
    }

    // Paused before super.onPause so no queued request runs while the activity is pausing.
    @Override
    protected void onPause() {
        handler.pause();
        super.onPause();
    }

    // Used for the "more than one pending chat" case on tablets; it only selects the chat tab.
    private void showChatList() {
        Log.d(TAG, "#############showChats###############");
        switchToChatTab();
    }

    // Started from the application context, which needs FLAG_ACTIVITY_NEW_TASK. DialogActivity
    // picks the dialog by EXTRA_DIALOG_TYPE.
    private void createAnywhereRemindDialog() {
        Intent dialogIntent = new Intent(app, DialogActivity.class);
        dialogIntent.putExtra(DialogActivity.EXTRA_DIALOG_TYPE, DialogActivity.ANYWHERE_DIALOG);
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        dialogIntent.setAction(DialogActivity.ACTION_SHOW_ALERT_DIALOG);
        app.startActivity(dialogIntent);
    }

    private void createWelcomeDialog() {
        Intent dialogIntent = new Intent(app, DialogActivity.class);
        dialogIntent.putExtra(DialogActivity.EXTRA_DIALOG_TYPE, DialogActivity.WELCOME_DIALOG);
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        dialogIntent.setAction(DialogActivity.ACTION_SHOW_ALERT_DIALOG);
        app.startActivity(dialogIntent);
    }

    // Connection events may not arrive on the UI thread, so the dialog is built there. It can't be
    // cancelled; it closes through dismissDialogs when connectivity changes or the activity is
    // destroyed.
    private void showXmppConnectDialog() {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                xmppConnectDialog = new ProgressDialog(MainActivity.this);
                xmppConnectDialog.setCancelable(false);

                String message = getString(R.string.connecting);
                xmppConnectDialog.setMessage(message);
                xmppConnectDialog.show();
            }
        });
    }

    private void showXmppDisconnectDialog() {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                xmppDisconnectDialog = new ProgressDialog(MainActivity.this);
                xmppDisconnectDialog.setCancelable(false);

                String message = getString(R.string.disconnecting);
                xmppDisconnectDialog.setMessage(message);
                xmppDisconnectDialog.show();
            }
        });
    }

    // A dialog that is not showing is left alone and keeps its field value. Only a dismissed one
    // is set to null.
    private void dismissDialogs() {

        if (xmppConnectDialog != null && xmppConnectDialog.isShowing()) {
            xmppConnectDialog.dismiss();
            xmppConnectDialog = null;

        }

        if (xmppDisconnectDialog != null && xmppDisconnectDialog.isShowing()) {
            xmppDisconnectDialog.dismiss();
            xmppDisconnectDialog = null;

        }

    }

    // XMPP-only login and logout show progress dialogs. Success, failure and general connectivity
    // changes all go through handleConnectivityChange, which dismisses them and updates the bar.
    private final ConnectionEventListener connectionEventListener = new ConnectionEventListener() {

        // When XMPP is down, the rooms tab is told the user's own room was left, so its state
        // matches the lost connection.
        private void handleConnectivityChange() {
            switchConnectivityBar();
            dismissDialogs();
            Fragment roomsTab = tabsAdapter.getItemByTag("rooms");
            if (roomsTab != null && roomsTab.isAdded() && !app.isXmppConnected()) {
                ((RoomsTabFragment) roomsTab).onOwnRoomLeft(app.getUCConfiguration().getXmppUserName());
            }
        }

        @Override
        public void onConnectivityChange() {
            handleConnectivityChange();
        }

        @Override
        public void onLogoutXmppOnlyStarted() {
            showXmppDisconnectDialog();
        }

        @Override
        public void onLoginXmppOnlyStarted() {
            showXmppConnectDialog();
        }

        // Failure and success both refresh the bar and then show a toast; BackgroundToast is used
        // because these events may come from a background thread.
        @Override
        public void onXmppOnlyConnectFailed() {
            handleConnectivityChange();
            BackgroundToast.show(MainActivity.this, getString(R.string.xmpp_failed_to_connect));
        }

        @Override
        public void onXmppOnlyConnect() {
            handleConnectivityChange();
            BackgroundToast.show(MainActivity.this, getString(R.string.xmpp_connected));
        }

    };

    // Only an enabled service that is not connected counts as unavailable. Example: SIP enabled
    // but not connected and XMPP connected gives calls_unavailable and ACTION_CALLS_UNAVAILABLE.
    // The flags are read on the caller's thread and the view work runs on the UI thread.
    private void switchConnectivityBar() {
        /*
         * If SIP is disabled, calls are always available;
         * Otherwise, checks SIP state
         */
        final boolean callsUnavailable = app.isSipEnabled() && !app.isSipConnected();

        final boolean chatUnavailable = app.isXmppEnabled() && !app.isXmppConnected();

        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // NotificationService receives exactly one of the four status actions on every
                // call, including the "all available" one.
                Intent connectionStatusIntent = new Intent(app, NotificationService.class);

                int messageResId = 0;

                if (callsUnavailable && chatUnavailable) {
                    messageResId = R.string.chat_calls_unavailable;
                    connectionStatusIntent.setAction(NotificationService.ACTION_CHAT_AND_CALLS_UNAVAILABLE);
                } else if (callsUnavailable) {
                    messageResId = R.string.calls_unavailable;
                    connectionStatusIntent.setAction(NotificationService.ACTION_CALLS_UNAVAILABLE);
                } else if (chatUnavailable) {
                    messageResId = R.string.chat_unavailable;
                    connectionStatusIntent.setAction(NotificationService.ACTION_CHAT_UNAVAILABLE);
                } else {
                    connectionStatusIntent.setAction(NotificationService.ACTION_CHAT_AND_CALLS_AVAILABLE);
                }

                app.startService(connectionStatusIntent);

                if (messageResId == 0) {
                    hideConnectivityBar();
                } else {
                    showConnectivityBar(messageResId);
                }

            }

            // The label is set to the chosen reason each time the bar is shown; hiding also clears
            // the text.
            private void showConnectivityBar(int messageResId) {
                connectivity_bar.setVisibility(View.VISIBLE);
                connectivity_label.setText(messageResId);
            }

            private void hideConnectivityBar() {
                connectivity_bar.setVisibility(View.GONE);
                connectivity_label.setText("");
            }

        });

    }

    // Calls onClear on every created tab fragment. Exceptions are swallowed because a fragment may
    // already be torn down during sign-out.
    private void clear() {
        for (String tag : tabsAdapter.getTabs().keySet()) {
            TabAdapter adapter = ((TabAdapter) tabsAdapter.getItemByTag(tag));
            if (adapter != null) {
                try {
                    adapter.onClear();
                } catch (Exception e) {
                    // fragment may be destroyed
                }
            }
        }
    }

    // Only tab fragments that implement the listener are relabelled. The drawer list and the
    // sign-out label are reloaded from resources, and the menu is rebuilt in the new language.
    @Override
    public void onLanguageChanged() {
        for (String tag : tabsAdapter.getTabs().keySet()) {
            TabAdapter adapter = ((TabAdapter) tabsAdapter.getItemByTag(tag));
            if (adapter != null && adapter instanceof OnLanguageChangedListener) {
                ((OnLanguageChangedListener) adapter).onLanguageChanged();
            }
        }
        if (leftDrawerAdapter != null) {
            leftDrawerAdapter.notifyDataSetChanged();
        }
        if (leftDrawerSignOutLabel != null) {
            leftDrawerSignOutLabel.setText(R.string.signout);
        }
        supportInvalidateOptionsMenu();
    }

    // Refreshes the currently selected tab
    public void refresh() {
        // Assumes at least one tab exists and is selected; the contacts tab is always created, so
        // onCreate's tab setup provides one.
        String tag = (String) getSupportActionBar().getSelectedTab().getTag();

        if (tabsAdapter.getTabByTag(tag) != null) {
            TabAdapter adapter = ((TabAdapter) tabsAdapter.getItemByTag(tag));
            if (adapter != null) {
                adapter.onRefresh();
            }
        }
    }

    // Forwards the orientation only to tab fragments that also implement
    // OnLanguageChangedListener, and ignores exceptions from fragments already torn down.
    public void changeViewOrientation(int orientation) {
        for (String tag : tabsAdapter.getTabs().keySet()) {
            TabAdapter adapter = ((TabAdapter) tabsAdapter.getItemByTag(tag));
            if (adapter != null && adapter instanceof OnLanguageChangedListener) {
                try {
                    adapter.onChangeViewOrientation(orientation);
                } catch (Exception e) {
                    // fragment may be destroyed
                }
            }
        }
    }

    // Posting to the pager's queue lets callers on any thread, or inside layout and drawer
    // callbacks, ask for a menu rebuild that runs later on the UI thread. Before viewPager is set,
    // as on the early-return path of onCreate, the call does nothing.
    @Override
    public void supportInvalidateOptionsMenu() {
        if (viewPager != null) {
            viewPager.post(new Runnable() {

                @Override
                public void run() {
                    MainActivity.super.supportInvalidateOptionsMenu();
                }
            });
        }
    }

    // The WebRTC settings item is removed only when SIP is enabled and either WebRTC is off or the
    // build isn't debuggable. With SIP disabled the item is left in place.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.main_menu, menu);

        if (this.app.isSipEnabled()) {
            if (!app.getTPJniManager().WebRTCisEnabled() || !app.isDebuggable()) {
                MenuItem webRtcSettingsMenu = menu.findItem(R.id.pre_webrtc);
                if (webRtcSettingsMenu != null) {
                    menu.removeItem(R.id.pre_webrtc);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    // Returning false while logged out shows no menu. On tablets the full-screen button appears
    // only while the communication fragment is on top of the right panel, with the header hidden
    // during a visible call. Any other panel restores the left panel and hides the header.
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (app.isLoggedIn()) {
            if (app.isTablet() == true) {
                if (rightPanelController.isLast(RightPanelController.COMMUNICATION_FRAGMENT_TAG)) {
                    fullScreenButton.setVisibility(View.VISIBLE);
                    View leftPanel = findViewById(R.id.left_panel);

                    if (leftPanel.getVisibility() == View.VISIBLE) {
                        fullScreenButton.setImageResource(R.drawable.action_expand_left_selector);
                    } else {
                        fullScreenButton.setImageResource(R.drawable.action_shrink_left_selector);
                    }

                    if (getCommunicationFragment().isCallFragmentVisible()) {
                        header.setVisibility(View.GONE);
                    } else {
                        header.setVisibility(View.VISIBLE);
                    }
                } else {
                    fullScreenButton.setVisibility(View.GONE);
                    findViewById(R.id.left_panel).setVisibility(View.VISIBLE);
                    findViewById(R.id.right_separator).setVisibility(View.VISIBLE);
                    header.setVisibility(View.GONE);
                }
            }
            // The presence icon and drawer row are refreshed on every menu pass; onPresenceChanged
            // depends on this.
            updatePresenceIcon();

            return super.onPrepareOptionsMenu(menu);
        }

        return false;
    }

    // -1 means no icon. INVISIBLE keeps the icon's space in the header, unlike the badge, which
    // uses GONE.
    public void setHeaderIcon(int iconId) {
        if (iconId != -1) {
            header_icon.setVisibility(View.VISIBLE);
            header_icon.setImageResource(iconId);
        } else {
            header_icon.setVisibility(View.INVISIBLE);
        }
    }

    // The badge is hidden before the image changes and shown again afterwards; -1 leaves it
    // hidden.
    public void setHeaderBadge(int badgeId) {
        if (badgeId != -1) {
            header_badge.setVisibility(View.GONE);
            header_badge.setImageResource(badgeId);
            header_badge.setVisibility(View.VISIBLE);
        } else {
            header_badge.setVisibility(View.GONE);
        }
    }

    public void setHeaderTitle(String title) {
        header_title.setVisibility(View.GONE);
        header_title.setText(title);
        header_title.setVisibility(View.VISIBLE);
    }

    // count must not be null, since isEmpty is called on it; an empty string hides the count.
    public void setHeaderCount(String count) {
        if (count.isEmpty()) {
            header_count.setVisibility(View.GONE);
        } else {
            header_count.setVisibility(View.GONE);
            header_count.setText(count);
            header_count.setVisibility(View.VISIBLE);
        }
    }

    // The same status icon is used for the action bar and the drawer presence row. The name shows
    // blank when no user profile is loaded yet.
    private void updatePresenceIcon() {
        int status = app.getOwnPresenceManager().getStatus();
        int statusIcon = ResUtils.getStatusActionResId(status);

        getSupportActionBar().setIcon(statusIcon);

        ownAvatarManager.setOwnAvatar(ownAvatarImageView);

        UserProfileData userProfileData = app.getUserProfileData();
        if (userProfileData != null) {
            ownNameTextView.setText(userProfileData.getName());
        } else {
            ownNameTextView.setText("");
        }

        ownPresenceTextView.setCompoundDrawablesWithIntrinsicBounds(statusIcon, 0, 0, 0);
        ownPresenceTextView.setText(ResUtils.getXMPPStatusText(this, status));

        ownMessageTextView.setText(ownPresenceManager.getMessage());
    }

    // The overflow fragment is removed from the dialpad before the command runs. Unknown commands
    // do nothing beyond that.
    @Override
    public void onDialpadOverflowEvent(int command) {
        DialpadTabFragment dialpadFragment =
                ((DialpadTabFragment) tabsAdapter.getItemByTag("call"));
        if (dialpadFragment != null) {
            dialpadFragment.removeMenuOverflowFragment();
        }

        switch (command) {
            case DialpadOverflowFragment.COMMAND_CALL_PULL:
                handleCallPull();
                break;
            case DialpadOverflowFragment.COMMAND_CALL_PARK_RETRIEVE:
                handleCallParkRetrieve();
                break;
            default:
                break;

        }

    }

    // An XMPPContact chats directly. An ExtendedContact uses its first JID: a known XMPP contact
    // is looked up first, otherwise a temporary one is created. An ExtendedContact without JIDs,
    // or any other contact type, starts nothing.
    @Override
    public void onStartChatEvent(AbstractContact contact) {
        if (contact != null) {
            XMPPContact xmppContact = null;
            if (contact instanceof XMPPContact) {
                xmppContact = (XMPPContact) contact;
                onCreateChat(xmppContact);
            } else if (contact instanceof ExtendedContact) {
                ArrayList<String> jidList = ((ExtendedContact) contact).getJidList();
                if (!jidList.isEmpty()) {
                    xmppContact =
                            app.getXmppContactManager().findContactByXmppUri(jidList.get(0));
                    if (xmppContact == null) {
                        xmppContact =
                                app.getXmppContactManager()
                                                                        .createTempXmppContact((ExtendedContact) contact);
                    }
                }
                if (xmppContact != null) {
                    onCreateChat(xmppContact);
                }
            }
        }
    }

    @Override
    public void onChatEvent() {
        switchToChatTab();
    }

    // Only invalidates the menu; the resulting onPrepareOptionsMenu redraws the presence icon.
    @Override
    public void onPresenceChanged() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                supportInvalidateOptionsMenu();
            }
        });
    }

    // The badge text is always set, but it is visible only above zero; a count of 3 shows "3", and
    // 0 hides the badge. Without a chat tab nothing happens.
    public void updateNewMessageCount(int count) {
        ActionBar.Tab chatTab = tabsAdapter.getTabByTag("im");
        if (chatTab != null) {
            TextView badge = (TextView) chatTab.getCustomView().findViewById(R.id.tab_badge);
            if (badge != null) {
                if (count > 0) {
                    badge.setVisibility(View.VISIBLE);
                } else {
                    badge.setVisibility(View.INVISIBLE);
                }
                badge.setText("" + count); //$NON-NLS-1$
            }
        }
    }

    // Besides the badge, the dialpad fragment refreshes its voicemail indicator, but only when the
    // call tab exists.
    public void updateVMCount(int count) {
        ActionBar.Tab dialpadTab = tabsAdapter.getTabByTag("call");
        if (dialpadTab != null) {
            TextView badge = (TextView) dialpadTab.getCustomView().findViewById(R.id.tab_badge);
            if (badge != null) {
                if (count > 0) {
                    badge.setVisibility(View.VISIBLE);
                } else {
                    badge.setVisibility(View.INVISIBLE);
                }
                badge.setText("" + count); //$NON-NLS-1$
            }

            DialpadTabFragment dialpadFragment =
                    ((DialpadTabFragment) tabsAdapter.getItemByTag("call"));
            if (dialpadFragment != null) {
                dialpadFragment.updateVMNotification();
            }
        }
    }

    public void updateMissedCallsCount(int count) {
        ActionBar.Tab calllogsTab = tabsAdapter.getTabByTag("history");
        if (calllogsTab != null) {
            TextView badge = (TextView) calllogsTab.getCustomView().findViewById(R.id.tab_badge);
            if (badge != null) {
                if (count > 0) {
                    badge.setVisibility(View.VISIBLE);
                } else {
                    badge.setVisibility(View.INVISIBLE);
                }
                badge.setText("" + count); //$NON-NLS-1$
            }
        }
    }

    // Runs on the UI thread so it can be called from XMPP callbacks; the badge rules are the same
    // as for the other tabs.
    public void updateGuestCount(final int count) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                ActionBar.Tab roomsTab = tabsAdapter.getTabByTag("rooms");
                if (roomsTab != null) {
                    TextView badge = (TextView) roomsTab.getCustomView().findViewById(R.id.tab_badge);
                    if (badge != null) {
                        if (count > 0) {
                            badge.setVisibility(View.VISIBLE);
                        } else {
                            badge.setVisibility(View.INVISIBLE);
                        }
                        badge.setText("" + count); //$NON-NLS-1$
                    }
                }
            }
        });
    }

    public void switchToChatTab() {
        tabsAdapter.setCurrentTab("im");
    }

    public void switchToCallLogTab() {
        tabsAdapter.setCurrentTab("history");
    }

    // Only acts when the rooms fragment exists; a phone-only tab, so tablets do nothing here.
    private void switchToMyRoomTab() {
        Fragment tabFragment = tabsAdapter.getItemByTag("rooms");
        if (tabFragment != null && tabFragment instanceof RoomsTabFragment) {
            tabsAdapter.setCurrentTab("rooms");
            ((RoomsTabFragment) tabFragment).switchToMyRoom();
        }
    }

    // On a tablet an existing contact-detail fragment is shown again and updated in place,
    // otherwise a new one is created. Phones open a separate activity. The two methods below
    // follow the same pattern.
    @Override
    public void viewContactDetail(AbstractContact contact) {
        if (app.isTablet() == true) {
            if (rightPanelController.contains(RightPanelController.CONTACT_DETAIL_FRAGMENT_TAG)) {
                ViewContactFragment fragment =
                        (ViewContactFragment) rightPanelController.showFragment(RightPanelController.CONTACT_DETAIL_FRAGMENT_TAG);
                fragment.updateContact(contact);
            } else {
                rightPanelController.showFragment(RightPanelController.CONTACT_DETAIL_FRAGMENT_TAG,
                                           ViewContactFragment.newInstance(contact, this));
            }
        } else {
            ViewContactActivity.launchViewContactActivity(this, contact);
        }
    }

    @Override
    public void viewDirectoryContactDetail(ContactInfo listDataEntry) {
        if (app.isTablet() == true) {
            if (rightPanelController.contains(RightPanelController.DIRECTORY_CONTACT_FRAGMENT_TAG)) {
                ViewDirectoryContactFragment fragment =
                        (ViewDirectoryContactFragment) rightPanelController.showFragment(RightPanelController.DIRECTORY_CONTACT_FRAGMENT_TAG);
                fragment.updateContactInfo(listDataEntry);
            } else {
                rightPanelController.showFragment(RightPanelController.DIRECTORY_CONTACT_FRAGMENT_TAG,
                                           ViewDirectoryContactFragment.newInstance(listDataEntry, this));
            }
        } else {
            Intent viewIntent = new Intent(this, ViewDirectoryContactActivity.class);
            viewIntent.putExtra(ViewDirectoryContactActivity.EXTRA_CONTACT_INFO, listDataEntry);
            viewIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(viewIntent);
        }
    }

    @Override
    public void onShowCallLogContactCard(Object sender, CallLogInfo dataEntry) {
        if (app.isTablet() == true) {
            if (rightPanelController.contains(RightPanelController.CALL_LOG_CONTACT_CARD_FRAGMENT_TAG)) {
                ViewCallLogContactFragment fragment =
                        (ViewCallLogContactFragment) rightPanelController.showFragment(RightPanelController.CALL_LOG_CONTACT_CARD_FRAGMENT_TAG);
                fragment.updateCallLogInfo(dataEntry);
            } else {
                rightPanelController.showFragment(RightPanelController.CALL_LOG_CONTACT_CARD_FRAGMENT_TAG,
                                           ViewCallLogContactFragment.newInstance(dataEntry, this));
            }
        } else {
            Intent viewIntent = new Intent(this, ViewCallLogContactActivity.class);
            viewIntent.putExtra(ViewCallLogContactActivity.EXTRA_FROM, dataEntry);
            viewIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(viewIntent);
        }
    }

    // A null chat bean from the manager starts nothing.
    @Override
    public void onCreateChat(XMPPContact contact) {
        ChatBean chatBean = MockMSRPChatManager.getInstance().retrieveContactChat(contact, null);
        if (chatBean != null) {
            initiateChat(chatBean);
        }
    }

    // Hides the progress dialog shown for the join and tells a restricted room apart from other
    // failures.
    @Override
    public void onGroupChatJoinFailed(final boolean isRestricted) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                ProgressActivity.hideProgressDialog(app);
                if (isRestricted) {
                    Toast.makeText(MainActivity.this, R.string.group_chat_join_private_error, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(MainActivity.this, R.string.group_chat_join_general_error, Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    // Refreshes the chat list and resets the rooms tab's own-room state after all rooms are left;
    // each step needs its fragment to be attached.
    @Override
    public void onLeaveAllGroupChatRooms() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Fragment chatTab = tabsAdapter.getItemByTag("im");
                if (chatTab != null && chatTab.isAdded()) {
                    ((ChatTabFragment) chatTab).onRefresh();
                }
                Fragment roomsTab = tabsAdapter.getItemByTag("rooms");
                if (roomsTab != null && roomsTab.isAdded()) {
                    ((RoomsTabFragment) roomsTab).onOwnRoomLeft(app.getUCConfiguration().getXmppUserName());
                }

            }
        });

    }

    // Only RESULT_OK results are used, and their data intent is read without a null check. super
    // still sees every result.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PICK_GROUP_CHAT_PARTICIPANTS) {
            if (resultCode == RESULT_OK) {
                String sessionId = data.getStringExtra(GroupChatChooserActivity.SESSION_ID_EXTRA);
                ArrayList<String> buddies =
                        data.getStringArrayListExtra(GroupChatChooserActivity.SELECTED_BUDDIES_EXTRA);
                onMultipleParticipantsChosen(sessionId, buddies);
            }
        } else if (requestCode == PICK_SINGLE_CHAT_PARTICIPANT) {
            if (resultCode == RESULT_OK) {
                String buddy = data.getStringExtra(SingleChatChooserActivity.SELECTED_BUDDY_EXTRA);
                startSingleChat(buddy);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // An empty session id means the chooser started a new group; otherwise the existing chat is
    // looked up and cast to GroupChatBean before the invitations are sent.
    @Override
    public void onMultipleParticipantsChosen(String sessionId, ArrayList<String> buddies) {
        if (StringUtils.isEmpty(sessionId)) {
            startGroupChat(buddies);
        } else {
            GroupChatBean currentChatBean =
                    (GroupChatBean) MockMSRPChatManager.getInstance().findChatByXmppUri(sessionId);
            inviteParticipantsToGroupChat(buddies, currentChatBean);
        }
    }

    // Static and based on the application singleton, so other classes can start a group chat
    // without this activity. An empty room name is passed, and a lost connection only shows a
    // toast.
    public static void startGroupChat(ArrayList<String> buddies) {
        if (!ClientCommonApplication.getInstance().isXmppConnected()) {
            Toast.makeText(ClientCommonApplication.getInstance(), R.string.connectionlost, Toast.LENGTH_SHORT).show();
        } else {
            ClientCommonApplication.getInstance()
                                   .getXmppManager()
                                   .createGroupChat("", buddies);
        }
    }

    // Sends one message per non-empty buddy, each carrying a GroupChatInvitation for the room's
    // JID, through the room's chat. A failure is logged and the loop goes on to the next buddy. A
    // null chat bean sends nothing.
    public static void inviteParticipantsToGroupChat(ArrayList<String> buddies, GroupChatBean currentChatBean) {
        if (currentChatBean != null) {
            GroupChatInvitation groupChatInvitation = new GroupChatInvitation(currentChatBean.getXmppRoom().getRoomJid());
            for (String buddy : buddies) {
                if (!TextUtils.isEmpty(buddy)) {
                    org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message(buddy);
                    message.addExtension(groupChatInvitation);
                    try {
                        currentChatBean.getXmppRoom().getChat().sendMessage(message);
                    } catch (Exception e) {
                        Log.e(TAG, "", e);
                    }
                }
            }
        }
    }

    @Override
    public void onParticipantChosen(String buddy) {
        startSingleChat(buddy);
    }

    // Needs a non-empty JID, a live XMPP connection and a known contact; if any is missing,
    // nothing happens.
    private void startSingleChat(String jid) {
        if (!StringUtils.isEmpty(jid) && app.isXmppConnected()) {
            XMPPContact xmppContact =
                    app.getXmppContactManager().findContactByXmppUri(jid);
            if (xmppContact != null) {
                onCreateChat(xmppContact);
            }
        }
    }

    @Override
    public void onAddParticipantChooser(ChatBean currentChatBean) {
        startNewGroupChatChooser(currentChatBean);
    }

    @Override
    public void onAddContact(String extra) {
        Intent intent = new Intent(this, ContactAddActivity.class);
        intent.putExtra(ContactAddFragment.EXTRA_ACTION, extra);
        startActivity(intent);
    }

    // Lets the base class update first, then on the UI thread refreshes the dialpad state and
    // shows or hides the current-calls strip.
    @Override
    public void updateCurrentCalls() {
        super.updateCurrentCalls();

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                DialpadTabFragment dialpadFragment =
                        ((DialpadTabFragment) tabsAdapter.getItemByTag("call"));
                if (dialpadFragment != null) {
                    dialpadFragment.updateState();
                }

                ArrayList<CallItem> callList = app.getCallControllerBusinessLogic().getCurrentCalls();

                if (!callList.isEmpty()) {

                    if (currentCallsAdapter == null) {
                        currentCallsAdapter = new CurrentCallsAdapter(MainActivity.this, callList);

                        current_calls.setAdapter(currentCallsAdapter);
                    } else {
                        currentCallsAdapter.updateCalls(callList);
                    }

                    current_calls_layout.setVisibility(View.VISIBLE);
                } else {
                    current_calls_layout.setVisibility(View.GONE);
                }
            }
        });

    }

    // If the tablet left panel is hidden by full-screen mode, clicking the toggle brings it back
    // before the dialpad digits animate.
    @Override
    public void showDialpadTab() {
        tabsAdapter.setCurrentTab("call");
        if (findViewById(R.id.left_panel).getVisibility() != View.VISIBLE) {
            fullScreenButton.performClick();
        }

        DialpadTabFragment dialpadFragment =
                ((DialpadTabFragment) tabsAdapter.getItemByTag("call"));
        if (dialpadFragment != null) {
            dialpadFragment.animateDigitsTextView();
        }
    }

    // Closes the communication panel only when the chat it shows equals the given bean; other
    // chats stay open.
    @Override
    public void closeChatFragment(ChatBean chatBean) {
        CommunicationFragment communicationFragment = getCommunicationFragment();
        if (communicationFragment != null) {
            ChatFragment chatFragment = communicationFragment.getChatFragment();
            if (chatFragment != null && chatFragment.getCurrentChatBean() != null
                && chatFragment.getCurrentChatBean().equals(chatBean)) {
                rightPanelController.removeFragment(RightPanelController.COMMUNICATION_FRAGMENT_TAG);
            }
        }
    }

    // Item codes, in display order, are call settings (4) if any call setting is shown, settings
    // (5), test call (3) if enabled, about (6), and help (7) if a help URL exists. A minimal
    // configuration yields [5, 6].
    private ArrayList<Integer> generateLeftDrawerContent() {
        ArrayList<Integer> content = new ArrayList<Integer>();

        // call settings
        if (shouldShowCallSettings()) {
            content.add(4);
        }

        // settings
        content.add(5);

        // test call
        if (app.getUCConfiguration().isTestCallsEnabled()) {
            content.add(3);
        }

        // about
        content.add(6);

        // help
        if (!TextUtils.isEmpty(UCSharedPreference.getHelpUrl())) {
            content.add(7);
        }

        return content;
    }

    // A single visible call-service option, or my room being enabled, is enough to add the call
    // settings entry.
    private boolean shouldShowCallSettings() {
        UCConfiguration config = app.getUCConfiguration();

        return (config.isBroadworksAnywhereShown() || config.isBroadworksMobilityShown() || config.isDefaultCallTypeShown()
                || config.isRemoteOfficeShown() || config.isCallForwardingAlwaysShown() || config.isCallForwardingBusyShown()
                || config.isCallForwardingNotReachableShown() || config.isCallForwardingNoAnswerShown()
                || config.isCallingLineIdDeliveryBlockingShown() || config.isDoNotDisturbShown()
                || config.isSimultaneousRingPersonalShown()
                || config.isConnectedLineIdentificationPresentationShown()
                || config.isConnectedLineIdentificationRestrictionShown() || config.isMyRoomEnabled());
    }

    // Reached from the pausable handler on tablets. An unknown URI does nothing. The chat tab is
    // selected unless the rooms tab is showing, then the unread state, notification and pending
    // URI for this chat are cleared before it becomes the current chat.
    private void initiateChat(String uri) {
        ChatBean chatBean = MockMSRPChatManager.getInstance().findChatByXmppUri(uri);
        if (chatBean != null) {
            if (!getSupportActionBar().getSelectedTab().getTag().equals("rooms")) {
                onChatEvent();
            }
            chatBean.clearNewMessageCount();

            app.getAppNotificationManager().notifyMessageRead();
            MockMSRPChatManager.getInstance().removeNotificationUri(uri);

            MockMSRPChatManager.getInstance().setCurrentChat(chatBean);
            // An existing communication fragment is reused and told to start the chat. Otherwise
            // the INIT_CHAT_EXTRA argument asks the new fragment to do it after creation.
            CommunicationFragment fragment = getCommunicationFragment();
            if (fragment != null) {
                rightPanelController.showFragment(RightPanelController.COMMUNICATION_FRAGMENT_TAG);
                fragment.initiateChat();
            } else {
                Bundle args = new Bundle();
                args.putBoolean(CommunicationFragment.INIT_CHAT_EXTRA, true);
                rightPanelController.showFragment(RightPanelController.COMMUNICATION_FRAGMENT_TAG, args);
            }
        }
    }

    // Tablets queue the session id on the pausable handler so the right panel updates only while
    // resumed and connected. Phones open the chat activity at once.
    @Override
    public void initiateChat(ChatBean chatBean) {
        if (app.isTablet() == true) {
            Message msg = handler.obtainMessage(MESSAGE_TYPE_STARTCHAT);
            msg.obj = chatBean.getSessionId();
            handler.sendMessage(msg);
        } else {
            CallActivity.launchChatActivity(this, chatBean.getSessionId());
        }
    }

    // Runs on the UI thread. On a phone, creating the user's own room doesn't jump to the chat
    // tab. A pending bean is resumed, and for the own room the rooms icon is marked joined.
    // Otherwise the chat opens, except the own room while the chat tab isn't selected.
    @Override
    public void onGroupChatCreated(final XmppRoom room) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                boolean isOwnRoom = room.getRoomJid().equals(MockMSRPChatManager.getInstance().getOwnRoomId());
                if (!isOwnRoom || app.isTablet()) {
                    onChatEvent();
                }

                GroupChatBean groupChatBean = MockMSRPChatManager.getInstance().createGroupChatBean(room);
                if (groupChatBean != null) {

                    ArrayList<GroupChatBean> pendingChats =
                            MockMSRPChatManager.getInstance().getPendingChatBeans();
                    ProgressActivity.hideProgressDialog(app);
                    if (pendingChats.contains(groupChatBean)) {
                        MockMSRPChatManager.getInstance().removePendingChatBean(groupChatBean);
                        groupChatBean.resumeSession();
                        if (isOwnRoom) {
                            updateRoomsTab(true);
                        }
                    } else {
                        if (!isOwnRoom || "im".equals(getSupportActionBar().getSelectedTab().getTag())) {
                            initiateChat(groupChatBean);
                        }
                    }
                }
            }
        });

    }

    // Runs on the UI thread because avatar changes can be reported from the XMPP layer.
    @Override
    public void onAvatarChanged() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                ownAvatarManager.setOwnAvatar(ownAvatarImageView);
            }
        });
    }

    // Uses the first JID of each extended contact; contacts of other types or without a JID are
    // skipped, and the room name is empty.
    @Override
    public void onStartGroupChat(Group group) {
        ArrayList<String> contacts = new ArrayList<String>();
        for (AbstractContact contact : group.getContacts()) {
            if (contact instanceof ExtendedContact) {
                if (!((ExtendedContact) contact).getJidList().isEmpty()) {
                    contacts.add(((ExtendedContact) contact).getJidList().get(0));
                }
            }
        }
        ClientCommonApplication.getInstance().getXmppManager().createGroupChat("", contacts);
    }

    // Group members are passed as their ids turned into strings, the form onUpdateGroup puts in
    // the editor's extras.
    @Override
    public void onEditGroup(Group group) {
        ArrayList<String> contacts = new ArrayList<String>();
        for (AbstractContact contact : group.getContacts()) {
            contacts.add("" + contact.getId());
        }
        onUpdateGroup(group.getId(), contacts);
    }

    // The group is removed from the local address book first, then the XMPP manager removes it
    // using that updated address book.
    @Override
    public void onRemoveGroup(Group group) {
        final Addressbook addressbook = ClientCommonApplication.getInstance().getXmppContactManager().getAddressbook();
        addressbook.removeGroup(group);
        ClientCommonApplication.getInstance().getXmppManager().removeGroup(group, addressbook);
    }

    // The instanceof checks below also cover a missing tab, because instanceof is false for null.
    @Override
    public void onSelectContact(AbstractContact contact) {
        Fragment contactTab = tabsAdapter.getItemByTag("contacts");
        if (contactTab instanceof ContactTabFragment) {
            ((ContactTabFragment) contactTab).onSelectContact(contact);
        }
    }

    @Override
    public void onSelectContact(ContactInfo contactInfo) {
        Fragment contactTab = tabsAdapter.getItemByTag("contacts");
        if (contactTab instanceof ContactTabFragment) {
            ((ContactTabFragment) contactTab).onSelectContact(contactInfo);
        }
    }

    @Override
    public void onRemoveContactSelection() {
        Fragment contactTab = tabsAdapter.getItemByTag("contacts");
        if (contactTab instanceof ContactTabFragment) {
            ((ContactTabFragment) contactTab).onRemoveSelection();
        }
    }

    @Override
    public void onSelectChat(ChatBean chatBean) {
        Fragment chatTab = tabsAdapter.getItemByTag("im");
        if (chatTab instanceof ChatTabFragment) {
            ((ChatTabFragment) chatTab).onSelectChat(chatBean);
        }
    }

    @Override
    public void onRemoveChatSelection() {
        Fragment chatTab = tabsAdapter.getItemByTag("im");
        if (chatTab instanceof ChatTabFragment) {
            ((ChatTabFragment) chatTab).onRemoveSelection();
        }
    }

    @Override
    public void onSelectCallLog(CallLogInfo callLogInfo) {
        Fragment fragment = tabsAdapter.getItemByTag("history");
        if (fragment instanceof CallLogTabFragment) {
            ((CallLogTabFragment) fragment).onSelection(callLogInfo);
        }
    }

    @Override
    public void onRemoveCallLogSelection() {
        Fragment fragment = tabsAdapter.getItemByTag("history");
        if (fragment instanceof CallLogTabFragment) {
            ((CallLogTabFragment) fragment).onRemoveSelection();
        }
    }

    // During a call the chat is only detached from the call, leaving the call screen in place;
    // otherwise the communication panel is removed.
    @Override
    public void onLeaveChat(ChatBean chatBean) {

        if (app.getCallControllerBusinessLogic().isCurrentlyCalling()) {
            app.getCallControllerBusinessLogic().removeChatBeanForCall(chatBean);
        } else {
            rightPanelController.removeFragment(RightPanelController.COMMUNICATION_FRAGMENT_TAG);
        }
    }

    // The contact's JID is its first JID or its URI. The communication panel closes only when the
    // current chat's session id matches that JID.
    @Override
    public void onContactRemoved(AbstractContact contact) {
        String jid = "";

        if (contact instanceof ExtendedContact) {
            if (!((ExtendedContact) contact).getJidList().isEmpty()) {
                jid = ((ExtendedContact) contact).getJidList().get(0);
            }
        } else if (contact instanceof XMPPContact) {
            jid = ((XMPPContact) contact).getUri();
        }

        ChatBean currentChat = MockMSRPChatManager.getInstance().getCurrentChat();
        if (!TextUtils.isEmpty(jid) && currentChat != null && jid.equals(currentChat.getSessionId())) {
            rightPanelController.removeFragment(RightPanelController.COMMUNICATION_FRAGMENT_TAG);
        }
    }

    // Runs the link handling on the UI thread because it can start UI from an XMPP callback.
    @Override
    public void onRoomsGuestLinkDataRetrieved(final String guestLinkData, final String userName, final String roomId, final int action) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                GuestClientUtils.handleLink(MainActivity.this, roomId, userName, guestLinkData, action);
            }
        });
    }

    @Override
    public void onEmptyCommunicationFragment() {
        rightPanelController.removeFragment(RightPanelController.COMMUNICATION_FRAGMENT_TAG);
        supportInvalidateOptionsMenu();
    }

    // The badge shows the number of pending guest clients, and the request is passed to the rooms
    // tab when it is attached.
    @Override
    public void onGuestClientRequestReceived(GuestIQ iqe) {
        updateGuestCount(ClientCommonApplication.getInstance().getXmppManager().getRoomPendingGuestClients().size());

        Fragment roomsTab = tabsAdapter.getItemByTag("rooms");
        if (roomsTab != null && roomsTab.isAdded()) {
            ((RoomsTabFragment) roomsTab).onGuestClientRequestReceived(iqe);
        }
    }

    /*
     * Notification Messages management
     */

    @SuppressLint("HandlerLeak")
    private Handler notificationHandler = new Handler() {

        // Each pair of arrived and read codes triggers the same refresh, because the counts are
        // read from their sources rather than from the message.
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MESSAGE_ARRIVED || msg.what == MESSAGE_READ) {
                updateNewMessageCount(MockMSRPChatManager.getInstance().getNotificationUrisSize());
            } else if (msg.what == VOICEMAIL_ARRIVED || msg.what == VOICEMAIL_READ) {
                updateVMCount(app.getVMCount());
            } else if (msg.what == MISSED_CALL || msg.what == MISSED_CALL_READ) {
                updateMissedCallsCount(app.getNewMissedCallsCount());
            }
        }

    };

    // Runs on the UI thread; without a rooms tab or custom view it does nothing. Otherwise the
    // icon shows the joined or the plain rooms image.
    public void updateRoomsTab(final boolean isJoined) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                ActionBar.Tab roomsTab = tabsAdapter.getTabByTag("rooms");
                if (roomsTab == null) {
                    return;
                }
                View view = roomsTab.getCustomView();
                if (view != null) {
                    ImageView icon = (ImageView) view.findViewById(R.id.tab_icon);
                    if (isJoined) {
                        icon.setImageDrawable(getResources().getDrawable(R.drawable.tab_rooms_joined));
                    } else {
                        icon.setImageDrawable(getResources().getDrawable(R.drawable.tab_rooms));
                    }
                }
            }
        });

    }

    // Message codes for notificationHandler only; they share nothing with the pausable handler's
    // codes.
    public static final int VOICEMAIL_ARRIVED = 2;
    public static final int VOICEMAIL_READ = 3;

    public static final int MISSED_CALL = 4;
    public static final int MISSED_CALL_READ = 5;

    public static final int MESSAGE_ARRIVED = 0;
    public static final int MESSAGE_READ = 1;

    // Codes for the pausable handler. The value 5 matches MISSED_CALL_READ, but the two are
    // delivered to different handlers.
    private static final int MESSAGE_TYPE_STARTCHAT = 5;
    private static final int MESSAGE_TYPE_SHOWCHATS = 8;

    // Each drawer code maps to an action, and the drawer closes after any click, even on an
    // unknown code.
    private class DrawerItemClickListener implements ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Integer item = leftDrawerAdapter.getItem(position);
            switch (item) {
                case 4: // call settings
                    Intent intent = new Intent(MainActivity.this, com.welmelin.android.common.ui.setting.CallSettingsActivity.class);
                    startActivity(intent);
                    break;

                case 5: // settings
                    handleSettingsButton();
                    break;

                case 3: // test call
                    ContextUtils.handleTestCall(MainActivity.this);
                    break;

                case 6: // about
                    handleAboutButton();
                    break;

                case 7: // help
                    ContextUtils.launchHelpLink(MainActivity.this);
                    break;

                default:
                    break;
            }
            drawerLayout.closeDrawer(drawer);
        }
    }

    // Only one action-bar tab can be selected, and this listener keeps the pager and the tab
    // fragments in step with it.
    public final class TabSwitchListener<T extends Fragment> implements ActionBar.TabListener {

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            // On a tablet, picking a tab brings back the left panel if full-screen mode had hidden
            // it.
            if (app.isTablet() == true) {
                View leftPanel = findViewById(R.id.left_panel);
                if (leftPanel.getVisibility() == View.GONE) {
                    leftPanel.setVisibility(View.VISIBLE);
                    findViewById(R.id.right_separator).setVisibility(View.VISIBLE);
                }
            }
            drawerLayout.closeDrawers();
            tabsAdapter.setCurrentItem(tab.getPosition());
            // while tabs are being set up, the rooms tab is only notified if it is the default tab
            // (with no login tab, the first tab created is the default)
            if (areTabsInitialized || !tab.getTag().equals("rooms") || TextUtils.isEmpty(defaultTagName)
                || defaultTagName.equals("rooms")) {
                // Example: with defaultTagName "contacts" and areTabsInitialized still false,
                // selecting "rooms" skips onTabSelected. Once onCreate sets the flag, every
                // selection notifies its fragment.
                TabAdapter adapter = ((TabAdapter) tabsAdapter.getItem(tab.getPosition()));
                if (adapter != null) {
                    adapter.onTabSelected();
                }
            }
        }

        /**
         * Every deselection is passed on to the tab's fragment, with no setup-time exception.
         */
        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            TabAdapter adapter = ((TabAdapter) tabsAdapter.getItem(tab.getPosition()));
            if (adapter != null) {
                adapter.onTabUnselected();
            }
        }

        /**
         * Reselecting the current tab does nothing.
         */
        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {}
    }

}
