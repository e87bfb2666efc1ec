/*
 * Shows contact-picking tabs during a call and returns the chosen number to the caller as an
 * activity result. The caller's purpose comes from the integer extra "requestCode", which sets the
 * action bar title and decides, in onContactNumberChosen, whether the number becomes a new call, a
 * transfer or a conference result. onCreate builds the tabs in the order given by the UC
 * configuration. It adds buddies only with XMPP and history only with a call-log license, and
 * fixes the initial tab through the shared fields defaultTagName and firstTagName. Every result
 * intent carries EXTRA_NUMBER plus CallFragment.RESULT_EXTRA before finish(). The protected
 * getters at the end supply layout, strings, icons and fragment classes, so subclasses can replace
 * them.
 */
package com.belrito.android.common.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.belrito.android.common.adapter.DialogListAdapter;
import com.belrito.android.common.adapter.DialogListItem;
import com.belrito.android.common.adapter.TabsAdapter;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.configuration.OrderedTab;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.fragments.BuddiesFragment;
import com.belrito.android.common.fragments.CallFragment;
import com.belrito.android.common.fragments.CallLogsFragment;
import com.belrito.android.common.fragments.ContactsFragment;
import com.belrito.android.common.fragments.DialpadFragment;
import com.belrito.android.common.listener.ContactChooserListener;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.common.sip.SipCallManager;
import com.belrito.android.utils.Log;
import com.welmelin.android.common.tab.TabAdapter;
import com.welmelin.android.common.ui.setting.CallSettings;
import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import java.util.ArrayList;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class IncallContactChooserActivity extends ActivityBase implements ContactChooserListener {
	// Public definitions
	public static final String EXTRA_NUMBER = "extra_number";
	/**
	 * Values expected in the "requestCode" extra; any other value leaves the title id at -1 and
	 * makes onContactNumberChosen do nothing.
	 */
	public static final int REQUEST_NEW_CALL = 0x1;
	public static final int REQUEST_TRANSFER = 0x2;
    public static final int REQUEST_CONFERENCE = 0x3;
    public static final int REQUEST_CONFERENCE_PARTICIPANT = 0x4;
    // Private definitions
    private static final String TAG = Log.getTagUI(IncallContactChooserActivity.class);
    /**
     * Converted to pixels with the display density in showTabTitleToast, e.g. density 2.0 gives 96
     * px.
     */
    private static final int ESTIMATED_TOAST_HEIGHT_DIPS = 48;
    /**
     * Tag of the tab to open first; starts as the configured login tab and is rewritten by the
     * handle* methods when that tab is not created.
     */
    private String defaultTagName;
    /**
     * Tag of the first tab actually added, used as the fallback default; stays null until a
     * handle* method creates a tab.
     */
    private String firstTagName;
    private ViewPager viewPager;
    private TabsAdapter tabsAdapter;

    /**
     * Command ids of the transfer dialog items, matched again in its click listener.
     */
    static final int CALLOPTION_ITEM_TRANSFER_ATTENDED = 2001;
    static final int CALLOPTION_ITEM_TRANSFER_UNATTENDED = 2002;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "[videocall] IncallCont onCreate");
        super.onCreate(savedInstanceState);

        // The layout must contain the view whose id getViewPagerId returns, since it is looked up
        // right after.
        setContentView(getLayoutId());

        if(ClientCommonApplication.getInstance().isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        ActionBar actionBar = getSupportActionBar();
        // -1 when the extra is missing; the same extra is read again when a number is chosen.
        int requestCode = getIntent().getIntExtra("requestCode",-1);
        int currentStringId = -1;
        switch(requestCode) {
            case REQUEST_NEW_CALL:
                currentStringId = R.string.new_call;
                break;
            case REQUEST_TRANSFER:
                currentStringId = R.string.transfer;
                break;
            case REQUEST_CONFERENCE:
                currentStringId = R.string.conference;
                break;
            case REQUEST_CONFERENCE_PARTICIPANT:
                currentStringId = R.string.btn_call_add_participant;
                break;
        }

        actionBar.setTitle(currentStringId);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setIcon(R.drawable.icon_transparent);
        // Tab navigation mode is required because createTab adds ActionBar tabs.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        viewPager = (ViewPager) findViewById(getViewPagerId());

        viewPager.setBackgroundResource(android.R.color.white);
        // Keeps up to three pages on each side alive, so with the four possible tabs no fragment
        // is destroyed while switching.
        viewPager.setOffscreenPageLimit(3);
        tabsAdapter = new TabsAdapter(this, actionBar, viewPager);


        UCConfiguration ucConfig = ClientCommonApplication.getInstance().getUCConfiguration();
        ArrayList<OrderedTab> orderedTabsList = ucConfig.getOrderedTabsList();
        defaultTagName = ucConfig.getTabSelectedOnLogin();
        firstTagName = null;
        // The order of handle* calls is the tab order; entries other than contacts, call and
        // history add nothing. "contacts" matches case-insensitively, "call" and "history" only
        // exactly.
        if (orderedTabsList != null) {
            for (OrderedTab ot : orderedTabsList) {
                //handle all tabs, this way the ordering is respected!
                if ("contacts".equalsIgnoreCase(ot.getName())) {
                    String defaultSubTab = ot.getDefaultSubTab();
                    // One "contacts" entry yields two tabs. A non-empty default sub-tab other than
                    // "buddies" puts contacts first; otherwise buddies comes first and a
                    // "contacts" default is moved to "buddies" when that tab exists (XMPP on).
                    if(!TextUtils.isEmpty(defaultSubTab) && !"buddies".
                            equalsIgnoreCase(defaultSubTab)) {
                        handleContacts();
                        handleBuddies();
                    }
                    else {
                        if ("contacts".equals(defaultTagName)
                                && ClientCommonApplication.getInstance().isXmppEnabled()) {
                            defaultTagName = "buddies";
                        }

                        handleBuddies();
                        handleContacts();
                    }
                }
                else if ("call".equals(ot.getName())) {
                    handleCall();
                }
                else if ("history".equals(ot.getName())) {
                    handleHistory();
                }
            }
        }
        else {
            // Without a configured order every tab kind is tried: buddies, contacts, call,
            // history.
            handleBuddies();
            handleContacts();
            handleCall();
            handleHistory();
        }

        //fall back to the first tab if there is no default tab or it is IM
        if(TextUtils.isEmpty(defaultTagName) || "im".equals(defaultTagName)) {
            defaultTagName = firstTagName;
        }

        // A tag saved by onSaveInstanceState wins over the configured default.
        if(savedInstanceState != null) {
            tabsAdapter.setInitialTab(savedInstanceState.getString("tab"));
        } else {
            tabsAdapter.setInitialTab(defaultTagName);
        }
        tabsAdapter.setListeners();
    }

    /**
     * Adds the history tab only with a call-log license; otherwise a "history" default falls back
     * to the first tab created so far, which is null if no tab exists yet.
     */
    private void handleHistory(){
        if(LicenseManager.getInstance().isCallogsLicensed()) {
            createTab("history", getCallLogsTabStringId(),
                    getResources().getDrawable(getCallLogsDrawableId()), getCallLogsFragmentClass());
            if (firstTagName == null) {
                firstTagName = "history";
            }
        }
        else {
            if ("history".equals(defaultTagName)) {
                defaultTagName = firstTagName;
            }
        }
    }
    /**
     * The dialpad tab has no condition, so it is added for every "call" entry and in the default
     * order.
     */
    private void handleCall(){
        createTab("call", getDialpadTabStringId(), getResources()
                .getDrawable(getDialpadDrawableId()), getDialpadFragmentClass());
        if (firstTagName == null) {
            firstTagName = "call";
        }
    }
    private void handleContacts(){
        createTab("contacts", getContactsTabStringId(), getResources()
                .getDrawable(getContactsDrawableId()), getContactsFragmentClass());
        if (firstTagName == null) {
            firstTagName = "contacts";
        }
    }

    /**
     * Adds the buddies tab only when XMPP is enabled; otherwise a "buddies" default falls back to
     * firstTagName as it stands at this point.
     */
    private void handleBuddies() {
        if (ClientCommonApplication.getInstance().isXmppEnabled()) {
            createTab("buddies", getBuddiesTabStringId(),
                    getResources().getDrawable(getBuddiesDrawableId()), getBuddiesFragmentClass());
            if (firstTagName == null) {
                firstTagName = "buddies";
            }
        }
        else {
            if ("buddies".equals(defaultTagName)) {
                defaultTagName = firstTagName;
            }
        }
    }

    /**
     * Registers the fragment class with the pager adapter, then builds an ActionBar tab whose
     * custom view shows only the icon; the tab name appears only as a toast on long press.
     */
    private void createTab(String tag, final int tabNameResId, Drawable drawable, Class fragment) {
        tabsAdapter.addTab(tag, drawable, fragment);

        RelativeLayout view = (RelativeLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.tabcontent, null);

        final ImageView imgView = (ImageView)view.findViewById(R.id.tab_icon);
        imgView.setImageDrawable(drawable);

        view.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        // The tag string set here is what onSaveInstanceState stores and what setInitialTab
        // receives.
        final ActionBar.Tab tab = getSupportActionBar().newTab().setTag(tag).setCustomView(view).setTabListener(new TabSwitchListener<Fragment>());

        tab.getCustomView().setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                showTabTitleToast(v, getString(tabNameResId));
                return true;
            }
        });

        // A click on the custom view selects the tab explicitly, which triggers
        // TabSwitchListener.onTabSelected.
        tab.getCustomView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSupportActionBar().selectTab(tab);
            }
        });

        getSupportActionBar().addTab(tab);
    }

    /**
     * Places a short toast horizontally centred on the view, above it, or below it when the view
     * is too close to the top; returns false and shows nothing for null or empty text.
     */
    private static boolean showTabTitleToast(View view, CharSequence text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }

        final int[] screenPos = new int[2]; // origin is device display
        final Rect displayFrame = new Rect(); // visible area of the window
        view.getLocationOnScreen(screenPos);
        view.getWindowVisibleDisplayFrame(displayFrame);

        final Context context = view.getContext();
        final int width = view.getWidth();
        final int height = view.getHeight();
        // With CENTER_HORIZONTAL the x offset counts from the screen centre, hence centerX -
        // screenWidth / 2: a view at x=600, width 120, on a 1080 px screen gives centerX 660 and
        // offset 120.
        final int centerX = screenPos[0] + width / 2;

        final int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        final int estimatedToastHeight = (int) (ESTIMATED_TOAST_HEIGHT_DIPS *
                context.getResources().getDisplayMetrics().density);

        Toast tabTitleToast = Toast.makeText(context, text, Toast.LENGTH_SHORT);

        // Subtracting displayFrame.top turns screen y into window y. With a 96 px toast and the
        // view top at y=80, there is no room above, so the toast goes at 80 - top + height, below
        // the view.
        if (screenPos[1] < estimatedToastHeight) {
            // Not enough room above the view; show below it
            tabTitleToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL,
                    centerX - screenWidth / 2,
                    screenPos[1] - displayFrame.top + height);
        } else {
            // Show above the view
            tabTitleToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL,
                    centerX - screenWidth / 2,
                    screenPos[1] - displayFrame.top - estimatedToastHeight);
        }

        tabTitleToast.show();

        return true;
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The cast holds because createTab sets String tags; the saved tag is read back in
        // onCreate.
        outState.putString("tab", (String) getSupportActionBar().getSelectedTab().getTag());
    }

    @Override
    protected void onPause() {
        // Hides the soft keyboard, via the view pager, before the activity leaves the foreground.
        ContextUtils.hideSoftInput(this, viewPager);
        super.onPause();
    }

    /**
     * Keeps the pager in step with the action bar: selecting a tab moves the pager to the same
     * position and calls onTabSelected on that page when the adapter returns one. Unselect and
     * reselect are ignored.
     */
    public final class TabSwitchListener<T extends Fragment> implements ActionBar.TabListener {
        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            tabsAdapter.setCurrentItem(tab.getPosition());
            TabAdapter adapter = (TabAdapter) tabsAdapter.getItem(tab.getPosition());
            if (adapter != null) {
                adapter.onTabSelected();
            }
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }
    }

    /**
     * Routes a chosen number by request code. With no current call it cancels and finishes.
     * Results are delivered through the return* helpers, which set RESULT_OK and finish.
     */
    @Override
    public void onContactNumberChosen(final String sipNumber, String fullCalleeName, int resultCode) {
        final SipCallManager sipCallManager = ClientCommonApplication.getInstance().getSipCallManager();
        final Call currentCall = sipCallManager.getCurrentCall();
        if(currentCall == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        final boolean backgroundCall = sipCallManager.hasBackgroundCalls();

        final int requestCode = getIntent().getIntExtra("requestCode",-1);

        switch(requestCode) {
            case REQUEST_NEW_CALL:
                returnNewCall(sipNumber, resultCode);
                break;
            case REQUEST_TRANSFER:
                // A conference call is not transferred here; the activity cancels instead.
                if (currentCall.isConference()) {
                    setResult(RESULT_CANCELED);
                    finish();
                    return;
                }

                final UCConfiguration config =
                        ClientCommonApplication.getInstance().getUCConfiguration();
                final boolean talk = config.isTalkFirstTransferEnabled();
                final boolean blind = config.isBlindTransferEnabled();

                // Traced outcomes: a background call with blind enabled transfers directly; blind
                // without talk-first transfers directly; talk-first without blind returns
                // talk-first only when there is no background call, else nothing happens and the
                // activity stays open.
                if (backgroundCall && blind) {
                    returnDirectTransfer(sipNumber);
                    break;
                }

                if (blind && !talk) {
                    returnDirectTransfer(sipNumber);
                    break;
                }

                if (!blind && talk) {
                    if (!backgroundCall) returnTalkFirst(sipNumber);
                    break;
                }

                // Reached when both kinds are enabled, or neither is. With neither and a
                // background call, the dialog method returns without showing anything; with
                // neither and no background call, it shows an empty list.
                createTransferTypeDialog(sipNumber, fullCalleeName);
                break;
            case REQUEST_CONFERENCE:
            case REQUEST_CONFERENCE_PARTICIPANT:
                returnConference(sipNumber);
                break;
            default:
                break;
        }
    }

    /**
     * Builds the new-call result. Without a video license the type is forced to voice;
     * NO_CALL_TYPE_RESULT opens a voice/video chooser, and any other code is returned at once.
     */
    private void returnNewCall(final String sipNumber, int resultCode) {
        final ArrayList<DialogListItem> items = new ArrayList<DialogListItem>();
        Call currentCall = ClientCommonApplication.getInstance().getSipCallManager().getCurrentCall();
        if(currentCall == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        final Intent sipResult = new Intent();
        sipResult.putExtra(EXTRA_NUMBER, sipNumber);

        //if we wanted to make a video call we check if it's supported at all
        if(!LicenseManager.getInstance().isVideoLicensed()) {
            resultCode = CallFragment.NEW_CALL_VOICE_RESULT;
        }

        // 0: let the user choose between voice and video
        if(resultCode == CallFragment.NO_CALL_TYPE_RESULT) {
            // Commands 1000 (voice) and 1012 (video) are decoded again in the click listener
            // below.
            items.add(new DialogListItem(getString(R.string.contextmenu_voicecall),
                    1000));
            //if the client is video licensed we show this option appropriately
            if(LicenseManager.getInstance().isVideoLicensed()) {
                items.add(new DialogListItem(getString(R.string.contextmenu_videocall),
                        1012,
                        true));
            }

            final DialogListAdapter adapter = new DialogListAdapter(this, items);
            final ListView listView = new ListView(this);
            listView.setDivider(getResources().getDrawable(R.color.listitem_divider_color));
            listView.setDividerHeight(1);
            listView.setCacheColorHint(getResources().getColor(R.color.listview_background));
            listView.setAdapter(adapter);

            final ThemedAlertDialog.Builder dialogBuilder = new ThemedAlertDialog.Builder(this);
            dialogBuilder.setContentView(listView);
            // Cancelling the dialog sets no result and does not finish, so the user stays on the
            // tabs.
            dialogBuilder.setCancelable(true).setCanceledOnTouchOutside(true);

            final ThemedAlertDialog dialog = dialogBuilder.build();
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Voice results also carry the outgoing call option from CallSettings; video
                    // results carry only the number and result code.
                    int command = adapter.getItem(position).getCommand();
                    switch (command) {
                        case 1000:
                            int callOption = CallSettings.getInstance().getOutgoingCallOption();
                            sipResult.putExtra(CallFragment.CALLOPTION_EXTRA, callOption);
                            sipResult.putExtra(CallFragment.RESULT_EXTRA, CallFragment.NEW_CALL_VOICE_RESULT);
                            break;
                        case 1012:
                            sipResult.putExtra(CallFragment.RESULT_EXTRA, CallFragment.NEW_CALL_VIDEO_RESULT);
                            break;
                        default:
                            break;
                    }

                    dialog.dismiss();
                    setResult(RESULT_OK, sipResult);

                    finish();
                }
            });
            dialog.show();

            Log.d("incall", "[lookup] getActivity " + toString());
        }
        else {
            // As in the chooser, only voice results get CALLOPTION_EXTRA; other codes pass through
            // unchanged in RESULT_EXTRA.
            if(resultCode == CallFragment.NEW_CALL_VOICE_RESULT) {
                int callOption = CallSettings.getInstance().getOutgoingCallOption();
                sipResult.putExtra(CallFragment.CALLOPTION_EXTRA, callOption);
            }

            sipResult.putExtra(CallFragment.RESULT_EXTRA, resultCode);
            setResult(RESULT_OK, sipResult);

            finish();
        }
    }

    /**
     * Returns the number with TANSFER_TALK_FIRST_RESULT so the caller performs a transfer after
     * talking to the target, then finishes.
     */
    private void returnTalkFirst(String sipNumber) {
        final Intent sipResult = new Intent();
        sipResult.putExtra(EXTRA_NUMBER, sipNumber);
        sipResult.putExtra(CallFragment.RESULT_EXTRA, CallFragment.TANSFER_TALK_FIRST_RESULT);

        setResult(RESULT_OK, sipResult);

        finish();

        Log.d("incall", "[lookup] getActivity " + toString());
    }

    /**
     * Returns the number with DIRECT_TANSFER_RESULT for an immediate transfer and finishes.
     */
    private void returnDirectTransfer(String sipNumber) {
        final Intent sipResult = new Intent();
        sipResult.putExtra(EXTRA_NUMBER, sipNumber);
        sipResult.putExtra(CallFragment.RESULT_EXTRA, CallFragment.DIRECT_TANSFER_RESULT);

        setResult(RESULT_OK, sipResult);

        finish();

        Log.d("incall", "[lookup] getActivity " + toString());
    }

    /**
     * Used for both conference request codes; the caller receives CONFERENCE_RESULT and the
     * number.
     */
    private void returnConference(String sipNumber) {
        final Intent sipResult = new Intent();
        sipResult.putExtra(EXTRA_NUMBER, sipNumber);
        sipResult.putExtra(CallFragment.RESULT_EXTRA, CallFragment.CONFERENCE_RESULT);

        setResult(RESULT_OK, sipResult);

        finish();

        Log.d("incall", "[lookup] getActivity " + toString());
    }


    /**
     * Builds the transfer options dialog from the same configuration flags and background-call
     * state as onContactNumberChosen. Picking an item returns through returnTalkFirst or
     * returnDirectTransfer.
     */
    private void createTransferTypeDialog(final String number, String contactName) {
        final ArrayList<DialogListItem> items = new ArrayList<DialogListItem>();

        final ClientCommonApplication application = ClientCommonApplication.getInstance();
        final SipCallManager sipCallManager = application.getSipCallManager();
        final UCConfiguration config = application.getUCConfiguration();
        final Call currentCall = sipCallManager.getCurrentCall();

        final boolean backgroundCall = sipCallManager.hasBackgroundCalls();
        final boolean talkFirstEnabled = config.isTalkFirstTransferEnabled();
        final boolean blindEnabled = config.isBlindTransferEnabled();

        String tmp;
        // If formatting the text with the contact name throws, the unformatted string resource is
        // used instead.
        try {
            tmp = getString(R.string.transfer_to_user, contactName);
        }
        catch (Exception e) {
            tmp = getString(R.string.transfer_to_user);
        }

        final String unatendedTransferText = tmp;

        try {
            tmp = getString(R.string.transfer_call_user_first, contactName);
        }
        catch (Exception e) {
            tmp = getString(R.string.transfer_call_user_first);
        }

        final String transferTalkFirstText = tmp;

        // With a background call only unattended transfer is offered, and nothing is shown when
        // blind transfer is off. Otherwise each enabled kind is listed, talk-first first.
        if(backgroundCall) {
            if(!blindEnabled) return;
            items.add(new DialogListItem(unatendedTransferText, CALLOPTION_ITEM_TRANSFER_UNATTENDED));
        }
        else if(!currentCall.isConference()) {
            if(talkFirstEnabled)
                items.add(new DialogListItem(transferTalkFirstText, CALLOPTION_ITEM_TRANSFER_ATTENDED));
            if(blindEnabled)
                items.add(new DialogListItem(unatendedTransferText, CALLOPTION_ITEM_TRANSFER_UNATTENDED));
        }

        final DialogListAdapter adapter = new DialogListAdapter(this, items);
        final ListView listView = new ListView(this);
        listView.setDivider(getResources().getDrawable(R.color.listitem_divider_color));
        listView.setDividerHeight(1);
        listView.setCacheColorHint(getResources().getColor(R.color.listview_background));
        listView.setAdapter(adapter);

        final ThemedAlertDialog.Builder dialogBuilder = new ThemedAlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.transfer);
        dialogBuilder.setContentView(listView);
        dialogBuilder.setCancelable(true).setCanceledOnTouchOutside(true);

        final ThemedAlertDialog dialog = dialogBuilder.build();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Both handled commands finish the activity with a result before the dialog is
                // dismissed; an unknown command only dismisses it.
                int command = adapter.getItem(position).getCommand();
                switch(command) {
                    case CALLOPTION_ITEM_TRANSFER_ATTENDED:
                        returnTalkFirst(number);
                        break;
                    case CALLOPTION_ITEM_TRANSFER_UNATTENDED:
                        returnDirectTransfer(number);
                        break;
                    default:
                }

                dialog.dismiss();
            }
        });
        dialog.show();
    }



    /**
     * Resource and class hooks below are protected, so a subclass can change layout, tab strings,
     * icons and fragments without touching the tab logic.
     */
    protected int getNewCallStringId() {return R.string.new_call;}
    protected int getConferenceStringId() {return R.string.conference;}

    protected int getLayoutId() {
        return R.layout.fragment_tabs_pager;
    }

    protected int getViewPagerId() {
        return R.id.pager;
    }

    protected int getBuddiesTabStringId() {
        return R.string.buddies;
    }

    protected int getContactsTabStringId() {
        return R.string.tabname_contact;
    }

    protected int getDialpadTabStringId() {
        return R.string.tabname_call;
    }

    protected int getCallLogsTabStringId() {
        return R.string.tabname_history;
    }

    protected int getBuddiesDrawableId() {
        return R.drawable.tab_buddies;
    }

    protected int getContactsDrawableId() {
        return R.drawable.tab_contacts;
    }

    protected int getDialpadDrawableId() {
        return R.drawable.tab_dialpad;
    }

    protected int getCallLogsDrawableId() {
        return R.drawable.tab_calllog;
    }

    /**
     * These classes are passed to TabsAdapter.addTab as the page fragment for each tab.
     */
    protected Class<?> getBuddiesFragmentClass() {
        return BuddiesFragment.class;
    }

    protected Class<?> getContactsFragmentClass() {
        return ContactsFragment.class;
    }

    protected Class<?> getDialpadFragmentClass() {
        return DialpadFragment.class;
    }

    protected Class<?> getCallLogsFragmentClass() {
        return CallLogsFragment.class;
    }
}
