/*
 * Collects contact or conference details from a form, checks them and hands them to a ContactTask
 * that creates the entry. onCreate reads the action argument into isConference, or asks the host
 * to pop the fragment when there are no arguments. onCreateView inflates the form, binds the
 * fields and prefills the messaging id and name from the host activity's intent, and onViewCreated
 * then hides the id and home phone rows for conferences. On OK, onClick validates the messaging
 * id, completes it with a domain, refuses the user's own address and an existing XMPP contact, and
 * only then starts the task, whose dialog onDestroy dismisses. GroupListAdapter is a separate
 * spinner adapter that shows group names.
 */
package com.belrito.android.common.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.listener.FragmentBackstackListener;
import com.belrito.android.common.task.ContactTask;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.utils.Log;
import com.belrito.xmpp.android.extended.Group;
import com.welmelin.android.common.util.ContactUtils;
import com.welmelin.android.common.util.StringUtils;
import com.welmelin.android.common.util.UsernameDomainItem;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * A fragment that lets the user create a new contact from some text values.<br>
 * <ul>
 * <li>Call it with EXTRA_ACTION = ACTION_ADD_IM to add a contact.</li>
 * <li>Call it with EXTRA_ACTION = ACTION_ADD_CONFERENCE to add a conference.</li>
 * <li>EXTRA_NUMBER and EXTRA_NAME in the activity intent prefill the messaging id
 * and the display name.</li>
 * </ul>
 */
public class ContactAddFragment extends BaseFragment implements View.OnClickListener {
	private static final String TAG = "ContactAddActivity";
	public static final String EXTRA_NAME = "extra_name";
	public static final String EXTRA_NUMBER = "extra_number";
	/**
	 * Key of the argument read in onCreate; only a value equal to ACTION_ADD_CONFERENCE selects
	 * conference mode, so ACTION_ADD_IM, any other value or none gives the contact form.
	 */
	public static String EXTRA_ACTION = "extra_action";
	public static String ACTION_ADD_IM = "action_add_im";
	public static String ACTION_ADD_CONFERENCE = "action_add_conference";
	/**
	 * The maximum length for the contact display name.
	 */
	public static final int CONTACT_DISPLAYNAME_MAXLENGTH = 100;
	private EditText editMessagingId;
	private EditText editDisplayName;
	private EditText homeNumberEditText;
	private EditText confNumberEditText;
	private EditText pin1EditText;
	private EditText pin2EditText;
	private EditText webUrlEditText;
	private LinearLayout focusPool;
	/**
	 * Set only when OK starts a task, so onDestroy can dismiss that task's dialog.
	 */
	private ContactTask contactTask;
	/**
	 * True only when the arguments carry ACTION_ADD_CONFERENCE; it decides which rows are hidden
	 * and which empty-input toast is shown, and it is passed to ContactTask.
	 */
	private boolean isConference;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// Without arguments the action cannot be known, so a host that is a back-stack listener is
		// asked to pop this fragment; isConference stays false.
		if (args == null) {
			Activity activity = getActivity();
			if (activity instanceof FragmentBackstackListener) {
				((FragmentBackstackListener) activity).onFragmentPopBackStack();
			}
		} else {
			String action = args.getString(EXTRA_ACTION);
			isConference = ACTION_ADD_CONFERENCE.equals(action);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Runs after onCreateView, so the fields bound there are available; a conference has no
		// messaging id or home number, so those inputs and their labels are hidden.
		if (isConference) {
			homeNumberEditText.setVisibility(View.GONE);
			editMessagingId.setVisibility(View.GONE);
			view.findViewById(R.id.instant_messaging_id_textview).setVisibility(View.GONE);
			view.findViewById(R.id.homePhoneTextView).setVisibility(View.GONE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.contact_add_fragment, container, false);
		if (view != null) {
			focusPool = (LinearLayout) view.findViewById(R.id.focusPool);
			view.findViewById(R.id.edit_single_contact).setVisibility(View.VISIBLE);
			view.findViewById(R.id.display_phone_book_list).setVisibility(View.GONE);

			editDisplayName = (EditText) view.findViewById(R.id.displayname);
			homeNumberEditText = (EditText) view.findViewById(R.id.homePhoneEditText);
			confNumberEditText = (EditText) view.findViewById(R.id.confNumberEditText);
			pin1EditText = (EditText) view.findViewById(R.id.pin1EditText);
			pin2EditText = (EditText) view.findViewById(R.id.pin2EditText);
			webUrlEditText = (EditText) view.findViewById(R.id.webUrlEditText);
			// Hidden in both modes, yet its text is still read on OK and passed to ContactTask.
			webUrlEditText.setVisibility(View.GONE);

			editMessagingId = (EditText) view.findViewById(R.id.chat_id);
			setupMessagingIdLostFocusListener(editMessagingId);

			Button buttonok = (Button) view.findViewById(R.id.ok);
			Button buttonCancel = (Button) view.findViewById(R.id.cancel);
			buttonok.setOnClickListener(this);
			buttonCancel.setOnClickListener(this);

			// Prefill values come from the host activity's intent, not from the fragment arguments
			// that carry the action.
			String number = getActivity().getIntent().getStringExtra(EXTRA_NUMBER);
			if (!TextUtils.isEmpty(number)) {
				editMessagingId.setText(number);
			}
			String name = getActivity().getIntent().getStringExtra(EXTRA_NAME);
			if (!TextUtils.isEmpty(name)) {
				editDisplayName.setText(name);
			}

		}
		return view;
	}

	private void setupMessagingIdLostFocusListener(final EditText editMessagingId) {

		if (editMessagingId != null) {
			View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					String username = null;
					// Only focus loss reads the text; on focus gain username stays null and the
					// listener just logs.
					if (!hasFocus) {

						username = editMessagingId.getText().toString();
					}
					if (TextUtils.isEmpty(username)) {

						Log.i(TAG, "setupMessagingIdLostFocusListener()#onFocusChange()#    username is empty");

					} else {
						UsernameDomainItem usernameDomainItem = new UsernameDomainItem(username);

						String userPart = usernameDomainItem.getUsername();

						// With XMPP on, a bare user part such as "alice" gets a domain appended as
						// soon as focus leaves the field.
						if (ClientCommonApplication.getInstance().isXmppEnabled() && !usernameDomainItem.hasDomain()) {

							addDefaultDomain(userPart);
						}

					}
				}

				private void addDefaultDomain(String userPart) {
					String user = ClientCommonApplication.getInstance().getUCConfiguration().getXmppUserName();

					String defaultXmppDomain = ClientCommonApplication.getInstance().getUCConfiguration()
							.getXmppDomain();

					if (!TextUtils.isEmpty(user) && user.indexOf('@') > -1) {
						defaultXmppDomain = user.substring(user.indexOf('@') + 1);
					}

					String newUserName = userPart + "@" + defaultXmppDomain;
					editMessagingId.setText(newUserName);

				}

			};
			editMessagingId.setOnFocusChangeListener(onFocusChangeListener);
		}
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.cancel) {
			hideKeyboard();

			Activity activity = getActivity();
			if (activity instanceof FragmentBackstackListener) {
				((FragmentBackstackListener) activity).onFragmentPopBackStack();
			}
		} else if (view.getId() == R.id.ok) {
			hideKeyboard();

			// Lower-cased before every check below and before being passed to ContactTask.
			String messagingId = editMessagingId.getText().toString().toLowerCase();
			String homePhone = homeNumberEditText.getText().toString();
			String conferencePhone = confNumberEditText.getText().toString();
			String pin1 = pin1EditText.getText().toString();
			String pin2 = pin2EditText.getText().toString();
			String webUrl = webUrlEditText.getText().toString();

			// At least one of messaging id, conference number or home number is required; a
			// display name or PINs alone are not enough.
			if (TextUtils.isEmpty(messagingId) && TextUtils.isEmpty(conferencePhone)
					&& TextUtils.isEmpty(homePhone)) {
				if (isConference) {
					Toast.makeText(getActivity(), getString(R.string.please_input_conference_information), Toast.LENGTH_SHORT)
							.show();
				} else {
					Toast.makeText(getActivity(), getString(R.string.please_input_contact_information), Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				boolean xmppEnabled = ClientCommonApplication.getInstance().isXmppEnabled();
				// All messaging id checks run only when an id was entered; a contact with only
				// phone numbers goes straight to the display name check.
				if(!TextUtils.isEmpty(messagingId)) {
					// Without XMPP, any entered messaging id ends the save with an error toast; if
					// building the formatted message throws, the plain string is used.
					if (!xmppEnabled) {
						String addFalse;
						try {
							addFalse = getActivity().getString(R.string.contact_addfalse,
									ContactUtils.getContactIndenty(messagingId));
						} catch (Exception e) {
							addFalse = getActivity().getString(R.string.contact_addfalse);
						}
						// Message is not allowed for contact
						Toast.makeText(getActivity(), addFalse, Toast.LENGTH_SHORT).show();
						return;
					} else {// XMPP
						if (!ClientCommonApplication.getInstance().getXmppManager().hasConfirmedParams()) {
							Toast.makeText(getActivity(), getString(R.string.xmppremind), Toast.LENGTH_SHORT).show();
							return;
						}
						// Allowed characters are letters, digits and + = @ : # $ % ^ & . _ - *;
						// anything else, such as a space, is refused.
						Matcher m = Pattern.compile("^[A-Za-z0-9+=@:#$%^&._\\-*]+$").matcher(messagingId);
						if (!m.find()) {
							Toast.makeText(getActivity(), getString(R.string.invalidcontactname), Toast.LENGTH_SHORT)
									.show();
							return;
						}
						// An '@' after the first character marks a full address, which must match
						// the e-mail or the SIP URI form; an id starting with '@' skips this check
						// and is completed with a domain below.
						if (messagingId.indexOf('@') > 0 && !StringUtils.isMatchEMail(messagingId)
								&& !StringUtils.isMatchSipUri(messagingId)) {
							Toast.makeText(getActivity(), getString(R.string.invalidcontactname), Toast.LENGTH_SHORT)
									.show();
							return;
						}

					}
					if (xmppEnabled) {
						// The domain is chosen by the same rule as in the focus listener and
						// joined with the id through the uri string resource.
						if (messagingId.indexOf('@') <= 0) {
							String user = ClientCommonApplication.getInstance().getUCConfiguration().getXmppUserName();
							String defaultXmppDomain = ClientCommonApplication.getInstance().getUCConfiguration().getXmppDomain();
							if (!TextUtils.isEmpty(user) && user.indexOf('@') > -1) {
								defaultXmppDomain = user.substring(user.indexOf('@') + 1);
							}
							messagingId = getString(R.string.uri, messagingId, defaultXmppDomain);
						}

						UCConfiguration config = ClientCommonApplication.getInstance().getUCConfiguration();
						String username = config.getXmppUserName();

						// This check runs after domain completion, so a bare user part that
						// completes to the own XMPP user name (completed with the XMPP domain when
						// it has none) is also refused.
						if (messagingId.equalsIgnoreCase(username)
								|| messagingId.equalsIgnoreCase(getString(R.string.uri, username, config.getXmppDomain()))) {// equals own username
							Toast.makeText(getActivity(), getString(R.string.contactownerremind), Toast.LENGTH_SHORT).show();
							return;
						}
					} else {// SIP
						messagingId = getSipUri(messagingId);
						String ownSipUri = getOwnSipUri();
						if (messagingId.equalsIgnoreCase(ownSipUri)) {// equals own username
							Toast.makeText(getActivity(), getString(R.string.contactownerremind), Toast.LENGTH_SHORT).show();
							return;
						}
					}
					// Duplicates are looked up only through the XMPP contact manager; otherwise
					// contactExist stays false.
					boolean contactExist = false;
					if (xmppEnabled) {
						contactExist = ClientCommonApplication.getInstance().getXmppContactManager()
								.findContactByXmppUri(messagingId) != null;
					} 
					if (contactExist) {
						String searchExistsError;
						try {
							// The message shows the id as typed and lower-cased, before domain
							// completion.
							searchExistsError = getString(R.string.search_exists, editMessagingId.getText().toString()
									.toLowerCase());
						} catch (Exception e) {
							searchExistsError = getString(R.string.search_exists);
						}
						Toast.makeText(getActivity(), searchExistsError, Toast.LENGTH_SHORT).show();
						return;
					}
				}
				String name = editDisplayName.getText().toString();
				// Names longer than 100 characters are refused; exactly 100 is accepted.
				if (name.length() > CONTACT_DISPLAYNAME_MAXLENGTH) {
					Toast.makeText(getActivity(), getString(R.string.contactdisplaynametoolong), Toast.LENGTH_SHORT)
							.show();
				} else {
					// Even after all checks pass, the task runs only if the address book can be
					// uploaded; otherwise a toast is shown through the application context.
					boolean allowSaveContacts = ClientCommonApplication.getInstance().getXmppContactManager()
							.getAddressbook().canUploadAddressBook();

					if (allowSaveContacts) {
						// messagingId is the domain-completed address here, or empty when none was
						// entered.
						contactTask = new ContactTask(getActivity(), messagingId, name, homePhone, conferencePhone, pin1,
								pin2, webUrl, isConference);

						contactTask.execute();
					} else {
						BackgroundToast.show(
								ClientCommonApplication.getInstance(),
								ClientCommonApplication.getInstance().getString(R.string.address_book_schema_error));
					}
				}
			}
		}

	}
	/**
	 * Dismisses the dialog of a running contact task.
	 */
	@Override
	public void onDestroy() {
		if (contactTask != null) {
			contactTask.dismissDialog();
		}
		super.onDestroy();
	}
	/**
	 * Builds the user's own SIP URI from the configured SIP user name.
	 */
	private String getOwnSipUri() {
		return getSipUri(ClientCommonApplication.getInstance()
				.getUCConfiguration().getSipUserName());
	}

	/**
	 * Creates a SIP URI, adding the scheme and the configured domain when missing.
	 */
	private String getSipUri(String sipUri) {
		if (!sipUri.contains("sip:")) {
			sipUri = "sip:" + sipUri;
		}
		if (!sipUri.contains("@")) {
			sipUri += "@"
					+ ClientCommonApplication.getInstance()
							.getUCConfiguration().getDomain();
		}

		return sipUri;
	}

	@Override
	protected View getFocusPool() {
		return focusPool;
	}

    /**
     * Spinner adapter that sets each row's text to the group's name; it keeps the list passed in
     * so positions index into that same list.
     */
    public static class GroupListAdapter extends ArrayAdapter<Group> {
        private List<Group> groups;
        public GroupListAdapter(Context context, List<Group> groups) {
            super(context, android.R.layout.simple_spinner_item, groups);
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            this.groups = groups;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            if (view != null) {
                TextView tv = (TextView) view;
                Group group = groups.get(position);
                tv.setText(group.getName());
            }
            return view;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view = super.getDropDownView(position, convertView, parent);
            if (view != null) {
                TextView tv = (TextView) view;
                Group group = groups.get(position);
                tv.setText(group.getName());
            }
            return view;
        }
    }

}
