/*
 * Shows one contact, whether directory, local or other, as a card and turns taps into calls,
 * SMS/MMS, phonebook and IM buddy additions, and chats. The contact is set on the instance before
 * the view exists; onCreateView binds every widget and initContactInfoUI fills them, hiding number
 * rows that are empty and the chat rows when the messaging id is unusable or XMPP is off. onClick
 * works out which button was tapped by comparing it by reference with the bound fields. onCreate
 * and onResume close the host activity whenever the application is not logged in.
 */
package com.belrito.android.common.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.activity.CallActivity;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.contacts.avatars.AvatarUtils;
import com.belrito.android.common.contacts.avatars.ContactAvatarManager;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.common.task.ContactTask;
import com.belrito.android.common.view.UserDirectoryInfo;
import com.belrito.android.common.view.listener.SelectionListener;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.welmelin.android.common.ui.setting.CallSettings;
import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.util.PhoneBookUtils;

import java.util.ArrayList;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class ViewDirectoryContactFragment extends SelectableFragment implements View.OnClickListener {
  
  /**
   * Application context, used for toasts in onClick.
   */
  private Context mContext;
  private LinearLayout focusPool;
  private ImageView directoryIcon;
  
  private TextView mainNumberTextView;  
  
  private TextView nametxt;
  private TextView mobile_phonelink;
  private TextView imIDTextView;

  private TextView extension_phonelink;
  private TextView number_phonelink;
  
  private ImageButton mobileBtnVoiceCall;  
  private ImageButton mobileBtnVideoCall;
  private ImageButton extensionBtnVoiceCall;  
  private ImageButton extensionBtnVideoCall;
  private ImageButton numberBtnVoiceCall;  
  private ImageButton numberBtnVideoCall;
  
  private ImageButton sendSmsMmsButton;
  private ImageButton addToContactsButton;
  private ImageButton addToImBuddiesButton;
  private ImageButton startChatButton;

  private LinearLayout contactcardlayout;

  private View sendSmsMmsLayout;
  
  private View mobileLayout;
  private View extensionLayout;
  private View numberLayout;
  private View addToContactsLayout;

  /**
   * Read by every render and click; it must be set through newInstance or setContactInfo before
   * onCreateView, because initContactInfoUI dereferences it at once.
   */
  private ContactInfo contactInfo;

  private UserDirectoryInfo userDirectoryInfo;

  private ContactAvatarManager imageManager;
  /**
   * The most recent add-to-buddies task, kept only so onDestroy can dismiss its dialog; a new
   * click overwrites it.
   */
  private ContactTask contactTask;

  /**
   * The contact and listener are stored directly on the new instance through setters, not in an
   * arguments Bundle.
   */
  public static ViewDirectoryContactFragment newInstance(ContactInfo contactInfo, SelectionListener selectionListener) {
    ViewDirectoryContactFragment fragment = new ViewDirectoryContactFragment();
    fragment.setContactInfo(contactInfo);
    fragment.setSelectionListener(selectionListener);
    return fragment;
  }

  /**
   * The check compares references, so passing the same object again does not redraw, even if its
   * fields changed. A different object redraws through getView(), so the view must already exist.
   */
  public void updateContactInfo(ContactInfo contactInfo){
    if (this.contactInfo != contactInfo) {
      this.contactInfo = contactInfo;
      initContactInfoUI(getView());
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mContext = getActivity().getApplicationContext();
    imageManager = ClientCommonApplication.getInstance().getContactAvatarManager();
    // Not logged in finishes the host activity; the options menu is only requested for a logged-in
    // user.
    if (!ClientCommonApplication.getInstance().isLoggedIn()) {
      getActivity().finish();
    } else {

      setHasOptionsMenu(true);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // attachToRoot is false because the fragment framework adds the returned view to the container
    // itself.
    View view = inflater.inflate(R.layout.directory_contact_fragment, container, false);
    focusPool = (LinearLayout) view.findViewById(R.id.focusPool);
     directoryIcon = (ImageView) view.findViewById(R.id.directory_icon);
     contactcardlayout = (LinearLayout) view.findViewById(R.id.directory_contactcard);
    sendSmsMmsLayout = view.findViewById(R.id.send_sms_mms_layout);
    mobileLayout = view.findViewById(R.id.mobileLayout);
    extensionLayout = view.findViewById(R.id.extensionLayout);
    numberLayout = view.findViewById(R.id.numberLayout);
    addToContactsLayout = view.findViewById(R.id.add_to_contacts_layout);
    nametxt = (TextView) view.findViewById(R.id.name);
    extension_phonelink = (TextView) view.findViewById(R.id.extension_phoneno_link);
    number_phonelink = (TextView) view.findViewById(R.id.number_phoneno_link);
    mobile_phonelink = (TextView) view.findViewById(R.id.phoneno_link);
    
    sendSmsMmsButton = (ImageButton) view.findViewById(R.id.send_sms_mms_button);
    mobileBtnVoiceCall = (ImageButton) view.findViewById(R.id.voice_call);
    mobileBtnVideoCall = (ImageButton) view.findViewById(R.id.video_call);
    extensionBtnVoiceCall = (ImageButton) view.findViewById(R.id.extension_voice_call);
    extensionBtnVideoCall = (ImageButton) view.findViewById(R.id.extension_video_call);
    numberBtnVoiceCall = (ImageButton) view.findViewById(R.id.number_voice_call);
    numberBtnVideoCall = (ImageButton) view.findViewById(R.id.number_video_call);
    addToContactsButton = (ImageButton) view.findViewById(R.id.addtocontact);
    addToImBuddiesButton = (ImageButton) view.findViewById(R.id.addtoimbuddies);
    startChatButton = (ImageButton) view.findViewById(R.id.startchat);
    imIDTextView = (TextView) view.findViewById(R.id.chat_link);

    mainNumberTextView =  (TextView) view.findViewById(R.id.number_text);

    userDirectoryInfo = (UserDirectoryInfo) view.findViewById(R.id.user_directory_info_layout);
    // Every button and the card layout share this fragment as listener, and onClick tells them
    // apart by identity against these fields.
    mobileBtnVideoCall.setOnClickListener(this);
    mobileBtnVoiceCall.setOnClickListener(this);
    extensionBtnVoiceCall.setOnClickListener(this);
    extensionBtnVideoCall.setOnClickListener(this);
    numberBtnVoiceCall.setOnClickListener(this);
    numberBtnVideoCall.setOnClickListener(this);
    sendSmsMmsButton.setOnClickListener(this);
    addToContactsButton.setOnClickListener(this);
    addToImBuddiesButton.setOnClickListener(this);
    startChatButton.setOnClickListener(this);
    contactcardlayout.setOnClickListener(this);

    // Runs only after all fields above are bound, since initContactInfoUI writes into them.
    initContactInfoUI(view);

    return view;
  }
  
  /**
   * A directory contact gets the directory avatar and a local contact gets an image loaded by the
   * avatar manager for its default number. Any other contact gets the default avatar. Only the
   * local case shows the plain phone label, hides add-to-contacts and tags the icon with the
   * number. The other two cases clear the tag.
   */
  private void initContactInfoUI(View view) {
    if (contactInfo.isDirectory()) {
      mainNumberTextView.setText(R.string.work_phone);
      addToContactsLayout.setVisibility(View.VISIBLE);
      directoryIcon.setTag(null);
      directoryIcon.setImageDrawable(AvatarUtils.getDirectoryAvatarImage());

    }else if (contactInfo.isLocal()) {
      mainNumberTextView.setText(R.string.phone);
      addToContactsLayout.setVisibility(View.GONE);
      String number = contactInfo.getDefaultNumber();
      directoryIcon.setTag(number);
      imageManager.displayImage(number, directoryIcon);
    } else {
      mainNumberTextView.setText(R.string.work_phone);
      addToContactsLayout.setVisibility(View.VISIBLE);
      directoryIcon.setTag(null);
      directoryIcon.setImageDrawable(AvatarUtils.getDefaultAvatarImage());

    }
    if (TextUtils.isEmpty(contactInfo.getDisplayName())) {
      nametxt.setText("");
    } else {
      nametxt.setText(contactInfo.getDisplayName());
    }
    
    // With all three numbers empty, the mobile row is reused to show the no-number text and SMS is
    // hidden. This branch does not change the extension and number rows. Otherwise each row is
    // shown only when its own value is non-empty. For example, with mobile empty, extension 1234
    // and number empty, only the extension row and the SMS row are visible.
    if (TextUtils.isEmpty(contactInfo.getNumber()) && TextUtils.isEmpty(contactInfo.getMobile()) && TextUtils.isEmpty(contactInfo.getExtension())) {
      mobileLayout.setVisibility(View.VISIBLE);
      mobile_phonelink.setText(getString(R.string.no_number));
      sendSmsMmsLayout.setVisibility(View.GONE);
    } else {
      sendSmsMmsLayout.setVisibility(View.VISIBLE);
      if (TextUtils.isEmpty(contactInfo.getMobile())) {
        mobileLayout.setVisibility(View.GONE);
      } else {
        mobileLayout.setVisibility(View.VISIBLE);
        mobile_phonelink.setText(contactInfo.getMobile());
      }
      
      if (TextUtils.isEmpty(contactInfo.getExtension())) {
        extensionLayout.setVisibility(View.GONE);
      } else {
        extensionLayout.setVisibility(View.VISIBLE);
        extension_phonelink.setText(contactInfo.getExtension());
      }
      
      if (TextUtils.isEmpty(contactInfo.getNumber())) {
        numberLayout.setVisibility(View.GONE);
      } else {
        numberLayout.setVisibility(View.VISIBLE);
        number_phonelink.setText(contactInfo.getNumber());
      }
    }
    // These two layouts are looked up through the given view each time rather than kept in fields.
    LinearLayout addToImBuddiesLayout = (LinearLayout) view.findViewById(R.id.add_to_im_buddies_layout);
    RelativeLayout startChatLayout = (RelativeLayout) view.findViewById(R.id.start_chat_layout);
    String impId = contactInfo.getImpId();
    ClientCommonApplication app = ClientCommonApplication.getInstance();
    // The IM rows and the directory info are hidden when the id is empty, equals the literal
    // Unknown, or XMPP is disabled.
    if (TextUtils.isEmpty(impId) || impId.equals("Unknown") || !app.isXmppEnabled()) {
      addToImBuddiesLayout.setVisibility(View.GONE);
      startChatLayout.setVisibility(View.GONE);
      userDirectoryInfo.setVisibility(View.GONE);
    } else {
      startChatLayout.setVisibility(View.VISIBLE);
      userDirectoryInfo.setVisibility(View.VISIBLE);
      userDirectoryInfo.updateLayout(contactInfo);
      imIDTextView.setText(impId);
      // XMPP is already known to be enabled here. The button is offered when no buddy matches the
      // id exactly as stored, so a buddy saved under the completed address can still show it;
      // onClick catches that case with a second lookup.
      if (app.isXmppEnabled() && app.getXmppContactManager().findContactByXmppUri(impId) == null) {
        addToImBuddiesLayout.setVisibility(View.VISIBLE);
      } else {
        addToImBuddiesLayout.setVisibility(View.GONE);
      }
    }

    // The video buttons in all three rows follow the license together.
    if (LicenseManager.getInstance().isVideoLicensed()) {
      mobileBtnVideoCall.setVisibility(View.VISIBLE);
      extensionBtnVideoCall.setVisibility(View.VISIBLE);
      numberBtnVideoCall.setVisibility(View.VISIBLE);
    } else {
      mobileBtnVideoCall.setVisibility(View.GONE);
      extensionBtnVideoCall.setVisibility(View.GONE);
      numberBtnVideoCall.setVisibility(View.GONE);
    }
    // Every render reports the contact to the selection logic again.
    if (contactInfo != null) onSelectContact(contactInfo);
  }
  
  @Override
  public void onClick(View v) {
    // A new helper is built per click. The outgoing call option is read every time but passed only
    // to voice calls.
    CallHelper helper = new CallHelper(getActivity());
    int callOption = CallSettings.getInstance().getOutgoingCallOption();
    if (v == mobileBtnVoiceCall) {
      helper.makeVoiceCall(contactInfo.getMobile(), callOption);
    } else if (v == extensionBtnVoiceCall) {
      helper.makeVoiceCall(contactInfo.getExtension(), callOption);
    } else if (v == numberBtnVoiceCall) {
      helper.makeVoiceCall(contactInfo.getNumber(), callOption);
    } else if (v == mobileBtnVideoCall) {
      helper.makeVideoCall(contactInfo.getMobile());
    } else if (v == extensionBtnVideoCall) {
      helper.makeVideoCall(contactInfo.getExtension());
    } else if (v == numberBtnVideoCall) {
      helper.makeVideoCall(contactInfo.getNumber());
    } else if (v == sendSmsMmsButton) {
      // Numbers are gathered in the order number, extension, mobile, skipping empty ones. A
      // contact with only mobile 555 gives the list [555].
      ArrayList<String> numbers = new ArrayList<String>();
      if (!TextUtils.isEmpty(contactInfo.getNumber())) numbers.add(contactInfo.getNumber());
      if (!TextUtils.isEmpty(contactInfo.getExtension())) numbers.add(contactInfo.getExtension());
      if (!TextUtils.isEmpty(contactInfo.getMobile())) numbers.add(contactInfo.getMobile());
      ContextUtils.sendSmsMms(getActivity(), numbers, contactInfo.getDisplayName());
    } else if (v == addToContactsButton) {
      // Only the default number, display name and email address are passed to the native
      // phonebook.
      PhoneBookUtils.addToNativePhonebook(getActivity(), contactInfo.getDefaultNumber(), contactInfo.getDisplayName(), contactInfo
          .getEmailAddress());
    } else if (v == addToImBuddiesButton) {
      // The id is checked against existing buddies, completed to a full address, and rejected if
      // it is the user's own, before the add task runs.
      String impId = contactInfo.getImpId();
      AbstractContact contact = ClientCommonApplication.getInstance().getXmppContactManager().findContactByXmppUri(impId);
      String textToDisplay;
      String uri; 
      if (contact != null) {
        try {
          // The message includes the id when formatting succeeds; if formatting throws, the
          // unformatted text is used instead.
          textToDisplay = getString(R.string.search_exists, impId);
        } catch (Exception e) {
          textToDisplay = getString(R.string.search_exists);
        }
        Toast.makeText(getActivity(), textToDisplay, Toast.LENGTH_SHORT).show();
        return;
      }else{
        if(ClientCommonApplication.getInstance().isXmppEnabled()){
          // A value greater than zero means an '@' is present and is not the first character. An
          // id such as @host therefore takes the completion path.
          if (impId.indexOf('@') > 0) {
            uri = impId;
          } else {
            String xmppUserName = ClientCommonApplication.getInstance().getUCConfiguration().getXmppUserName();
            String domain = ClientCommonApplication.getInstance().getUCConfiguration().getXmppDomain();
            // If the configured XMPP user name has the form name@host, its host part replaces the
            // configured XMPP domain.
            if (!TextUtils.isEmpty(xmppUserName) && xmppUserName.indexOf('@') > -1) {
              domain = xmppUserName.substring(xmppUserName.indexOf('@') + 1);
            }
            // Built from the uri string resource, formatted with the id and the chosen domain.
            uri = getString(R.string.uri, impId, domain);
            // A buddy is listed under the completed address, which the lookup above missed.
            if (ClientCommonApplication.getInstance().getXmppContactManager().findContactByXmppUri(uri) != null) {
              Toast.makeText(getActivity(), getString(R.string.search_exists, impId), Toast.LENGTH_SHORT).show();
              return;
            }
          }
          // The user must not add himself as a buddy
          UCConfiguration ucConfiguration = ClientCommonApplication.getInstance().getUCConfiguration();
          String xmppUserName = ucConfiguration.getXmppUserName();
          // Case-insensitive match against the configured XMPP user name, completed with the XMPP
          // domain when it has none, which blocks adding oneself.
          if (uri.equalsIgnoreCase(xmppUserName)
              || uri.equalsIgnoreCase(getString(R.string.uri, xmppUserName, ucConfiguration.getXmppDomain()))) {
            Toast.makeText(mContext, getString(R.string.contactownerremind), Toast.LENGTH_SHORT).show();
            return ;
          }
        }else{
          // Without XMPP, the id is completed to a SIP URI and compared ignoring case with the
          // user's own SIP URI.
          uri = getSipUri(impId);      
          String sipUri = getOwnSipUri();
          if (uri.equalsIgnoreCase(sipUri)) {
            Toast.makeText(mContext, getString(R.string.contactownerremind), Toast.LENGTH_SHORT).show();
            return ;
          }
        }
      }

      // Both paths above leave uri assigned before this point. The address book comes from the
      // XMPP contact manager on the SIP path as well.
      if (ClientCommonApplication.getInstance().getXmppContactManager().getAddressbook().canUploadAddressBook()) {
        // Task related to add to IMBuddies
        contactTask = new ContactTask(getActivity(), uri, contactInfo.getDisplayName());

        contactTask.execute();
      } else {
        // Shown with the application instance as context rather than the activity.
        BackgroundToast.show(ClientCommonApplication.getInstance(), ClientCommonApplication.getInstance().getString(R.string.address_book_schema_error));
      }
    } else if (v == startChatButton) {
      String impId = contactInfo.getImpId();
      ClientCommonApplication app = ClientCommonApplication.getInstance();
      // Opening a chat requires a live XMPP connection, not just XMPP being enabled; otherwise a
      // connection-lost toast appears.
      if (app.isXmppConnected()) {
        String uri;
        // Same address completion as the add-to-buddies branch, but there is no self check here.
        if (impId.indexOf('@') > 0) {
          uri = impId;
        } else {
          String xmppUserName = ClientCommonApplication.getInstance().getUCConfiguration().getXmppUserName();
          String domain = ClientCommonApplication.getInstance().getUCConfiguration().getXmppDomain();
          if (!TextUtils.isEmpty(xmppUserName) && xmppUserName.indexOf('@') > -1) {
            domain = xmppUserName.substring(xmppUserName.indexOf('@') + 1);
          }
          uri = getString(R.string.uri, impId, domain);
        }
        XMPPContact contact = app.getXmppContactManager().findContactByXmppUri(uri);
        if (contact == null) {
          // An address with no buddy gets a contact created from it, so a chat can start with
          // someone who is not in the buddy list.
          contact = app.getXmppContactManager().createContactFromParticipant(uri);
        }
        ChatBean bean = MockMSRPChatManager.getInstance().retrieveContactChat(contact, null);
        // The chat screen opens only when the chat manager returns a bean; a null result does
        // nothing, with no message.
        if (bean != null) {
          CallActivity.launchChat(getActivity(), bean);
        }
      } else {
        Toast.makeText(mContext, R.string.connectionlost, Toast.LENGTH_SHORT).show();
      }
    }
  }
  

  @Override
  public void onDestroy() {
    // Only the last started task is tracked, so only its dialog is dismissed here.
    if (contactTask != null) {
      contactTask.dismissDialog();
    }
    super.onDestroy();
  }

   // Completes a messaging id to a full SIP URI with scheme and domain
   private String getSipUri(String sipUriFromText) {
      // Both checks look anywhere in the string, not only at its start. For example, bob becomes
      // sip:bob@ followed by the configured domain, and bob@h becomes sip:bob@h.
      String returnableSipUri = sipUriFromText;      
        if (!returnableSipUri.contains("sip:")) {
             returnableSipUri = "sip:" + returnableSipUri;                
           }
           if (!returnableSipUri.contains("@")) {
             returnableSipUri = returnableSipUri + "@" + ClientCommonApplication.getInstance().getUCConfiguration().getDomain();
           }
    return returnableSipUri;
   
   }

  // The user's own SIP URI, completed the same way as getSipUri
  private String getOwnSipUri() {
    // Uses the SIP user name and the general configured domain, not the XMPP domain.
    String ownSipUri = ClientCommonApplication.getInstance().getUCConfiguration().getSipUserName();
    if (!ownSipUri.contains("sip:")) {
      ownSipUri = "sip:" + ownSipUri;
    }
    if (!ownSipUri.contains("@")) {
      ownSipUri = ownSipUri + "@" + ClientCommonApplication.getInstance().getUCConfiguration().getDomain();
    }
    return ownSipUri;
  }

  @Override
  public void onResume() {
    super.onResume();
    // The login state is checked again on every resume, not only in onCreate.
    if (!ClientCommonApplication.getInstance().isLoggedIn()) {
      getActivity().finish();
    } else {
      hideKeyboard();
    }
  }
  
  /**
   * Only stores the contact; unlike updateContactInfo it does not redraw an existing view.
   */
  public void setContactInfo(ContactInfo info) {
    contactInfo = info;
  }
  
  @Override
  public void onHiddenChanged(boolean hidden) {
    // Hiding clears the selection; showing again reselects the current contact if one is set.
    if (hidden) onRemoveContactSelection();
    else if (contactInfo != null) onSelectContact(contactInfo);
  }

  @Override
  protected View getFocusPool() {
    return focusPool;
  }
}
