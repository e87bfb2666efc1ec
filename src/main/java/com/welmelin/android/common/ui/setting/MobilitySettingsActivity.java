/*
 * Shows the user's mobility settings as a list and lets each one be edited in a dialog. onCreate
 * starts retrieveFeatureRequest, which fetches mobilityData on a worker thread and then, on the UI
 * thread, calls showList to build rows from featureNames, filtered by UCConfiguration. A click
 * maps the row's feature to a checkbox, phone-number or radio dialog. Confirming a change edits
 * mobilityData on a new thread, sends it with a put request, and calls retrieveFeatureRequest
 * again so the list shows what the server now holds. A new mobile number can first be checked
 * against Anywhere locations and simultaneous-ring entries, and a duplicate must be confirmed in a
 * warning dialog that also removes the number from those services.
 */
package com.welmelin.android.common.ui.setting;

import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereData;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereLocData;
import com.belrito.android.xsilibrary.core.BroadWorksMobilityData;
import com.belrito.android.xsilibrary.core.SimRingData;
import com.belrito.android.xsilibrary.core.SimRingLocData;
import com.belrito.android.xsilibrary.exception.MissingNumberException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.util.StringUtils;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import java.util.ArrayList;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class MobilitySettingsActivity extends ListActivity {
	private final String TAG = Log.getTagClient(MobilitySettingsActivity.class);

	/**
	 * Set in onCreate. It makes every get, put and delete call, and all of those calls run on
	 * worker threads created here.
	 */
	private XsiRequestManager xsiRequestManager;

	/**
	 * Null until the first successful fetch, so the list stays empty and no row can be clicked
	 * before then. showList creates it once and later only swaps its list.
	 */
	private ConfigListAdapter configListAdapter = null;
	/**
	 * Empty model until the first fetch replaces it. The dialogs change this object in place
	 * before sending it, so an unsaved edit stays in it until the next successful fetch replaces
	 * it.
	 */
	private BroadWorksMobilityData mobilityData = new BroadWorksMobilityData();

	/**
	 * Values the server uses for phones-to-ring. localizePhonesToRingString maps them to labels,
	 * and the radio dialog maps the labels back.
	 */
	private static final String PHONES_TO_RING_TYPE_FIXED = "Fixed";
	private static final String PHONES_TO_RING_TYPE_MOBILE = "Mobile";
	private static final String PHONES_TO_RING_TYPE_BOTH = "Both";

	/**
	 * Order must match the FEATURE_ constants below. A row's feature indexes this array for the
	 * row title and for the checkbox dialog title.
	 */
	private static final int[] featureNames = {
			R.string.mobility_enabled,
			R.string.moblity_mobile_phone,
			R.string.mobility_phones_to_ring,
			R.string.mobility_click_to_dial,
			R.string.mobility_group_paging_calls,
			R.string.mobility_call_controll,
			R.string.mobility_use_diversion_inhibitor,
			R.string.mobility_answer_confirmation,
		};

	/**
	 * Feature indexes into featureNames. They are used as switch cases in showList,
	 * createConfigDialog and updateMobilityData.
	 */
	final int FEATURE_MOBILITY_ENABLED = 0;
	final int FEATURE_MOBILITY_PHONE_NUMBER = 1;
	final int FEATURE_MOBILITY_PHONES_TO_CALL = 2;
	final int FEATURE_MOBILITY_CLICK_TO_DIAL = 3;
	final int FEATURE_MOBILITY_GROUP_PAGING_CALLS = 4;
	final int FEATURE_MOBILITY_CALL_CONTROLL = 5;
	final int FEATURE_MOBILITY_USE_DIVERSIONINHIBITOR = 6;
	final int FEATURE_MOBILITY_ANSWER_CONFIRMATION = 7;

	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		xsiRequestManager = ClientCommonApplication.getInstance().getXsiRequestManager();
		// Android requires window features to be requested before setContentView adds content.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.callsettings);
		setTitle(R.string.mobility_enabled);

		// Spinner stays visible until retrieveFeatureRequest ends, whether it succeeds or fails.
		setProgressBarIndeterminateVisibility(true);

		listView = getListView();
		// List positions and feature indexes differ once rows are hidden by configuration, so the
		// feature is read from the entry rather than the clicked position.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				int feature = configListAdapter.configArrayList.get(position).feature;
				createConfigDialog(feature);
			}
		});
		// First load. Every later load is triggered after a change is sent.
		retrieveFeatureRequest();
	}

	@Override
	protected void onResume() {
		Log.detector(TAG, "onResume()#started");
		super.onResume();
		// Both onResume and onStop report the change, so the application sees the activity both
		// becoming visible and leaving the screen.
		ClientCommonApplication.getInstance().notifyActivityStateChanged();
	   Log.detector(TAG, "onResume()#finished");
	}

	@Override
	protected void onStop() {
		ClientCommonApplication.getInstance().notifyActivityStateChanged();

		super.onStop();
	}

	private void retrieveFeatureRequest() {
		// The request runs off the UI thread. On success it replaces mobilityData and then updates
		// CallSettings, the list and the spinner on the UI thread. On XsiException the previous
		// model and list stay as they were, and only the spinner is hidden.
		new Thread() {
			@Override
			public void run() {
				try {
					// The BroadWorks version flag is passed with every get and put in this class.
					mobilityData = xsiRequestManager.getBroadWorksMobilityServicesRequest(CallSettings.getInstance().isBroadWorksVersionAbove20());
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The cached mobility flag follows the server's active state after
							// every fetch.
							CallSettings.getInstance().setHasMobility(mobilityData.isActive());
							showList();
							setProgressBarIndeterminateVisibility(false);
						}
					});
				} catch (XsiException e) {
					XsiErrorToastUtil.showToast(MobilitySettingsActivity.this, e);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setProgressBarIndeterminateVisibility(false);
						}
					});
				}
			}
		}.start();
	}

	/**
	 * Builds one row per shown feature. Row order follows featureNames, and a row's feature is its
	 * index in that array, not its list position.
	 */
	private void showList() {

		// Rebuilt from scratch on each call, so rows hidden by configuration are simply left out.
		// For example, with phones-to-ring and click-to-dial hidden, list position 2 holds feature
		// 4, group paging.
		ArrayList<CallSettingsListDataEntry> mobilitySettingsList = new ArrayList<CallSettingsListDataEntry>();
		for (int i = 0; i < featureNames.length; i++) {
			CallSettingsListDataEntry entry = new CallSettingsListDataEntry();
			// Configuration is read once for each feature. It decides which optional rows are
			// added.
			UCConfiguration ucConfiguration = ClientCommonApplication.getInstance().getUCConfiguration();
			switch (i) {
			case FEATURE_MOBILITY_ENABLED:
				// The enabled row and the number row are always added. The other six depend on
				// configuration.
				if (mobilityData.isActive())
					entry.setEntry(i, getString(R.string.enabled));
				else
					entry.setEntry(i, getString(R.string.disabled));
				mobilitySettingsList.add(entry);
				break;

			case (FEATURE_MOBILITY_PHONE_NUMBER):
				// A null or empty number leaves the summary hidden in getView.
				entry.setEntry(i, mobilityData.getMobilePhoneNumber());
				mobilitySettingsList.add(entry);

				if (CallSettings.getInstance().isBroadWorksVersionAbove20()) {
					// Above version 20 the number row is shown but not clickable, because the
					// adapter's isEnabled returns this flag.
					entry.isClickable = false;
				}

				break;

			case (FEATURE_MOBILITY_PHONES_TO_CALL):
				if (ucConfiguration.isBroadworksMobilityPhonesToRingShown()) {
					// Shows the localized label. Any value other than Fixed or Mobile displays as
					// Both.
					entry.setEntry(i, localizePhonesToRingString(mobilityData.getPhonesToRing()));
					mobilitySettingsList.add(entry);
				}
				break;

			case (FEATURE_MOBILITY_CLICK_TO_DIAL):
				if (ucConfiguration.isBroadworksMobilityClickToDialCallsShown()) {
					if (mobilityData.toAlertClickToDialCalls())
						entry.setEntry(i, getString(R.string.enabled));
					else
						entry.setEntry(i, getString(R.string.disabled));
					mobilitySettingsList.add(entry);
				}

				break;

			case (FEATURE_MOBILITY_GROUP_PAGING_CALLS):
				if (ucConfiguration.isBroadworksMobilityGroupPagingCallsShown()) {
					if (mobilityData.toAlertGroupPagingCalls())
						entry.setEntry(i, getString(R.string.enabled));
					else
						entry.setEntry(i, getString(R.string.disabled));
					mobilitySettingsList.add(entry);
				}

				break;

			case (FEATURE_MOBILITY_CALL_CONTROLL):
				if (ucConfiguration.isBroadworksMobilityCallControlShown()) {
					if (mobilityData.hasCallControl())
						entry.setEntry(i, getString(R.string.enabled));
					else
						entry.setEntry(i, getString(R.string.disabled));
					mobilitySettingsList.add(entry);
				}

				break;

			case (FEATURE_MOBILITY_USE_DIVERSIONINHIBITOR):
				if (ucConfiguration.isBroadworksMobilityDiversionInhibitorShown()) {
					if (mobilityData.toUseDiversionInhibitor())
						entry.setEntry(i, getString(R.string.enabled));
					else
						entry.setEntry(i, getString(R.string.disabled));
					mobilitySettingsList.add(entry);
				}

				break;

			case (FEATURE_MOBILITY_ANSWER_CONFIRMATION):
				if (ucConfiguration.isBroadworksMobilityAnswerConfirmationShown()) {
					if (mobilityData.hasAnswerConfirmation())
						entry.setEntry(i, getString(R.string.enabled));
					else
						entry.setEntry(i, getString(R.string.disabled));
					mobilitySettingsList.add(entry);
				}
				break;
			}
		}

		// On later calls the same adapter is kept, its list is replaced and a refresh is
		// signalled, so the ListView is not given a new adapter.
		if (configListAdapter == null) {
			configListAdapter = new ConfigListAdapter(this, mobilitySettingsList);
			setListAdapter(configListAdapter);

		} else {
			configListAdapter.configArrayList = mobilitySettingsList;
			configListAdapter.notifyDataSetChanged();
		}

	}

	/**
	 * Each checkbox dialog gets the current value and the feature, so that one dialog can write
	 * the matching setter. Features without a case open nothing.
	 */
	private void createConfigDialog(int feature) {
		switch (feature) {
		case FEATURE_MOBILITY_ENABLED:
			createCheckboxDialog(mobilityData.isActive(), FEATURE_MOBILITY_ENABLED);
			break;

		case (FEATURE_MOBILITY_PHONE_NUMBER):
			createEditTextDialog(mobilityData.getMobilePhoneNumber());
			break;

		case (FEATURE_MOBILITY_PHONES_TO_CALL):
			createRadioButtonDialog(mobilityData.getPhonesToRing());
			break;

		case (FEATURE_MOBILITY_CLICK_TO_DIAL):
			createCheckboxDialog(mobilityData.toAlertClickToDialCalls(), FEATURE_MOBILITY_CLICK_TO_DIAL);
			break;

		case (FEATURE_MOBILITY_GROUP_PAGING_CALLS):
			createCheckboxDialog(mobilityData.toAlertGroupPagingCalls(), FEATURE_MOBILITY_GROUP_PAGING_CALLS);
			break;

		case (FEATURE_MOBILITY_CALL_CONTROLL):
			createCheckboxDialog(mobilityData.hasCallControl(), FEATURE_MOBILITY_CALL_CONTROLL);
			break;

		case (FEATURE_MOBILITY_USE_DIVERSIONINHIBITOR):
			createCheckboxDialog(mobilityData.toUseDiversionInhibitor(), FEATURE_MOBILITY_USE_DIVERSIONINHIBITOR);
			break;

		case (FEATURE_MOBILITY_ANSWER_CONFIRMATION):
			createCheckboxDialog(mobilityData.hasAnswerConfirmation(), FEATURE_MOBILITY_ANSWER_CONFIRMATION);
			break;
		}
	}

	private void createRadioButtonDialog(final String phonesToRing) {
		// The server value is turned into its label, so the check states and the change test
		// compare labels with labels.
		String phonesToRingLocalizedValue = localizePhonesToRingString(phonesToRing);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout content = new LinearLayout(this);
		int offsetTopBottom = ContextUtils.translateDimensionToPixels(this, R.dimen.viewOffsetMedium);
		content.setPadding(0, offsetTopBottom, 0, offsetTopBottom);

		final RadioGroup main = new RadioGroup(this);

		final RadioButton fixed = new RadioButton(this);
		fixed.setText(R.string.mobility_phones_to_ring_fixed);
		// Each button's id is its label's string resource id. getCheckedRadioButtonId can
		// therefore be turned straight back into a label with getString in the click listener.
		fixed.setId(R.string.mobility_phones_to_ring_fixed);
		main.addView(fixed, params);
		// The localized value is one of the three labels, so the button whose label matches it
		// starts checked.
		fixed.setChecked(isSelectedState(R.string.mobility_phones_to_ring_fixed, phonesToRingLocalizedValue));


		final RadioButton mobile = new RadioButton(this);
		mobile.setText(R.string.mobility_phones_to_ring_mobile);
		mobile.setId(R.string.mobility_phones_to_ring_mobile);

		mobile.setChecked(isSelectedState(R.string.mobility_phones_to_ring_mobile, phonesToRingLocalizedValue));

		main.addView(mobile, params);

		final RadioButton both = new RadioButton(this);
		both.setText(R.string.mobility_phones_to_ring_both);
		both.setId(R.string.mobility_phones_to_ring_both);
		both.setChecked(isSelectedState(R.string.mobility_phones_to_ring_both, phonesToRingLocalizedValue));
		main.addView(both, params);

		content.addView(main, params);

		ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The chosen label is compared with the label shown for the server's value, so
				// only a changed selection is sent.
				final String newPhoneToRing = getString(main.getCheckedRadioButtonId());
				if (!(phonesToRingLocalizedValue.equals(newPhoneToRing))) {
					new Thread() {
						@Override
						public void run() {

							// Maps the chosen label back to the server value. Any label other than
							// fixed or mobile is sent as Both.
							if (newPhoneToRing.equals(getString(R.string.mobility_phones_to_ring_fixed))) {
								mobilityData.setPhonesToRing(PHONES_TO_RING_TYPE_FIXED);
							} else if (newPhoneToRing.equals(getString(R.string.mobility_phones_to_ring_mobile))) {
								mobilityData.setPhonesToRing(PHONES_TO_RING_TYPE_MOBILE);
							} else {
								mobilityData.setPhonesToRing(PHONES_TO_RING_TYPE_BOTH);
							}

							try {
								xsiRequestManager.putBroadWorksMobilityServicesRequest(mobilityData, CallSettings.getInstance().isBroadWorksVersionAbove20());
							} catch (XsiException e) {
								XsiErrorToastUtil.showToast(MobilitySettingsActivity.this, e);
							}
							// Refreshes even after a failed put, so the list is rebuilt from
							// whatever the server holds.
							retrieveFeatureRequest();
						}
					}.start();
				}
				dialog.dismiss();
			}
		};
		builder.setContentView(content).setTitle(R.string.mobility_phones_to_ring)
				.setPositiveButton(R.string.ok, listener).setNegativeButton(R.string.cancel, null).build().show();
	}

	/**
	 * Case-sensitive match on the server value. For example, "Mobile" gives the mobile label,
	 * while "mobile", null or any other value gives the both label.
	 */
	private String localizePhonesToRingString(final String phonesToRing) {
		String phonesToRingLocalizedValue;
		if (PHONES_TO_RING_TYPE_FIXED.equals(phonesToRing)) {
			phonesToRingLocalizedValue = getString(R.string.mobility_phones_to_ring_fixed);
		} else if (PHONES_TO_RING_TYPE_MOBILE.equals(phonesToRing)) {
			phonesToRingLocalizedValue = getString(R.string.mobility_phones_to_ring_mobile);
		} else {
			phonesToRingLocalizedValue = getString(R.string.mobility_phones_to_ring_both);
		}
		return phonesToRingLocalizedValue;
	}

	private boolean isSelectedState(int id, final String value) {
		// Trims the value and ignores case when comparing it with the label behind the resource
		// id. The value must not be null.
		return value.trim().equalsIgnoreCase(getString(id));
	}

	/**
	 * Single phone-typed field prefilled with the current number. On OK, any text that differs,
	 * ignoring case, goes to handleNewNumber on a new thread.
	 */
	private void createEditTextDialog(final String mobilePhoneNumber) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout content = new LinearLayout(this);
		int offsetTopBottom = ContextUtils.translateDimensionToPixels(this, R.dimen.viewOffsetMedium);
		content.setPadding(0, offsetTopBottom, 0, offsetTopBottom);

		final EditText number = new EditText(this);
		number.setText(mobilePhoneNumber);
		number.setInputType(InputType.TYPE_CLASS_PHONE);

		content.addView(number, params);

		ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				final String phone = number.getText().toString();

				// String.equalsIgnoreCase returns false for a null argument. So when the current
				// number is null, any text, even empty text, counts as a change.
				if (!phone.equalsIgnoreCase(mobilePhoneNumber)) {
					new Thread() {
						@Override
						public void run() {
							handleNewNumber(phone);
						}
					}.start();
				}
				dialog.dismiss();
			}
		};
		builder.setContentView(content).setTitle(R.string.moblity_mobile_phone)
				.setPositiveButton(R.string.ok, listener).setNegativeButton(R.string.cancel, null).build().show();

	}

	/**
	 * Reached only through runOnUiThread from handleNewNumber. OK saves the number anyway and
	 * removes it from the other services. Cancel goes back to the number dialog.
	 */
	private void createDuplicateWarningDialog(final String phone) {
		ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this);

		builder.setTitle(R.string.xsi_duplicate_title);

		String message;
		// The feature name is passed as a format argument. If formatting throws, the message is
		// shown without it.
		try {
			message = getString(R.string.xsi_duplicate_warning, getString(R.string.mobility_enabled));
		} catch (Exception e) {
			message = getString(R.string.xsi_duplicate_warning);
		}
		builder.setMessage(message);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				new Thread() {
					@Override
					public void run() {
						try {
							// The mobility number is sent first. A failure there throws, and the
							// simultaneous-ring and Anywhere changes are skipped.
							mobilityData.setMobilePhoneNumber(phone);
							xsiRequestManager.putBroadWorksMobilityServicesRequest(mobilityData, CallSettings.getInstance().isBroadWorksVersionAbove20());

							SimRingData simRingData = xsiRequestManager.getSimRingServicesRequest();
							for (SimRingLocData simRingItem : simRingData.getSimRingItems()) {
								String address = simRingItem.getAddress();

								if (StringUtils.isPhoneMatch(phone, address)) {
									// The loop stops right after the removal, so the for-each
									// never advances over the changed list. Only the first
									// matching entry is removed.
									simRingData.getSimRingItems().remove(simRingItem);
									// Removing the last entry also turns simultaneous ring off
									// before it is sent.
									if (simRingData.getSimRingItems().size() == 0) {
										simRingData.setEnabled(false);
									}
									break;
								}
							}
							// Called with the raw number, whether or not a matching Anywhere
							// location was found.
							xsiRequestManager.deleteBroadWorksAnywhereLocServicesRequest(phone);
							xsiRequestManager.putSimRingServicesRequest(simRingData);
						} catch (XsiException e) {
							XsiErrorToastUtil.showToast(MobilitySettingsActivity.this, e);
						}
						retrieveFeatureRequest();
					}
				}.start();
				dialog.dismiss();
			}
		});

		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				// mobilityData has not been changed yet, so the reopened dialog shows the number
				// that was saved before.
				createConfigDialog(FEATURE_MOBILITY_PHONE_NUMBER);
			}
		});
		builder.setCancelable(true);
		builder.build().show();
	}

	/**
	 * One generic dialog for every on/off feature. feature picks both the title and, through
	 * updateMobilityData, the setter that is applied.
	 */
	private void createCheckboxDialog(final boolean featureEnabled, final int feature) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout content = new LinearLayout(this);
		int offsetTopBottom = ContextUtils.translateDimensionToPixels(this, R.dimen.viewOffsetMedium);
		content.setPadding(0, offsetTopBottom, 0, offsetTopBottom);

		final CheckBox enabled = new CheckBox(this);
		enabled.setChecked(featureEnabled);
		enabled.setText(R.string.enable_question);

		content.addView(enabled, params);

		ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				final boolean isEnabled = enabled.isChecked();
				// Nothing is sent when the box is left in its starting state.
				if (isEnabled != featureEnabled) {
					new Thread() {
						@Override
						public void run() {
							updateMobilityData(isEnabled, feature);

							// This is a warning only. The active state is still sent even when no
							// mobile number is set.
							if (mobilityData.isActive() && TextUtils.isEmpty(mobilityData.getMobilePhoneNumber())) {
								XsiErrorToastUtil.showToast(MobilitySettingsActivity.this, new MissingNumberException());
							}

							try {
								xsiRequestManager.putBroadWorksMobilityServicesRequest(mobilityData, CallSettings.getInstance().isBroadWorksVersionAbove20());
								// The active state just sent; the retrieveFeatureRequest that
								// follows resets it from the server's active state.
								CallSettings.getInstance().setHasMobility(mobilityData.isActive());
							} catch (XsiException e) {
								XsiErrorToastUtil.showToast(MobilitySettingsActivity.this, e);
							}
							retrieveFeatureRequest();
						}
					}.start();
				}
				dialog.dismiss();
			}
		};
		builder.setContentView(content).setTitle(featureNames[feature])
				.setPositiveButton(R.string.ok, listener).setNegativeButton(R.string.cancel, null).build().show();
	}

	/**
	 * Updating mobility model with new values.
	 */
	private void updateMobilityData(final boolean isEnabled, int feature) {
		// Phone number and phones-to-ring have no case here, so passing either one leaves the
		// model unchanged.
		switch (feature) {
		case FEATURE_MOBILITY_ENABLED:
			mobilityData.setActive(isEnabled);
			break;

		case FEATURE_MOBILITY_CLICK_TO_DIAL:
			mobilityData.setToAlertClickToDialCalls(isEnabled);
			break;

		case FEATURE_MOBILITY_GROUP_PAGING_CALLS:
			mobilityData.setToAlertGroupPagingCalls(isEnabled);
			break;

		case FEATURE_MOBILITY_CALL_CONTROLL:
			mobilityData.setHasCallControl(isEnabled);
			break;

		case FEATURE_MOBILITY_USE_DIVERSIONINHIBITOR:
			mobilityData.setToUseDiversionInhibitor(isEnabled);
			break;

		case FEATURE_MOBILITY_ANSWER_CONFIRMATION:
			mobilityData.setHasAnswerConfirmation(isEnabled);
			break;
		}
	}

	/**
	 * Runs on a worker thread. When duplication prevention is on and the number is a duplicate, it
	 * shows the warning and returns without saving or refreshing, and the warning's OK does the
	 * saving. Otherwise it sets the number, sends it and refreshes.
	 */
	private void handleNewNumber(final String phone) {
		try {
			if (ClientCommonApplication.getInstance().getUCConfiguration().isPreventDuplicationEnabled()) {
				if (isDuplicateNumber(phone)) {
					runOnUiThread(new Runnable() {
						public void run() {
							createDuplicateWarningDialog(phone);
						}
					});
					return;
				}
			}

			mobilityData.setMobilePhoneNumber(phone);
			xsiRequestManager.putBroadWorksMobilityServicesRequest(mobilityData, CallSettings.getInstance().isBroadWorksVersionAbove20());
		} catch (XsiException e) {
			// Also reached when the duplicate check itself fails. The number is then not saved,
			// but the list is still refreshed.
			XsiErrorToastUtil.showToast(this, e);
		}

		retrieveFeatureRequest();
	}

	private boolean isDuplicateNumber(final String phone) throws XsiException {
		// Separators are removed before matching, for example "555-123 4567" becomes "5551234567".
		String strippedPhone = PhoneNumberUtils.stripSeparators(phone);


		// As a side effect, the fetched Anywhere state and locations are copied into CallSettings.
		// Both services are fetched before either loop runs, so a failure in either request throws
		// before any match is tried.
		BroadWorksAnywhereData anywhereResult = xsiRequestManager.getBroadWorksAnywhereServicesRequest();
		CallSettings.getInstance().setHasAnywhere(anywhereResult.isEnabled());
		CallSettings.getInstance().setAnywhereLocations(anywhereResult.getLocations());

		SimRingData simRingingResult = xsiRequestManager.getSimRingServicesRequest();

		// Returns at the first match, so Anywhere locations are checked before simultaneous-ring
		// entries.
		for (BroadWorksAnywhereLocData loc : anywhereResult.getLocations()) {
			String locNumber = loc.getTelephoneNumber();
			if (StringUtils.isPhoneMatch(strippedPhone, locNumber)) {
				return true;
			}
		}

		for (SimRingLocData simRingItem : simRingingResult.getSimRingItems()) {
			String address = simRingItem.getAddress();
			if (StringUtils.isPhoneMatch(strippedPhone, address)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Static nested class, so it uses mContext for strings and reads the row's feature to choose
	 * its title.
	 */
	public static class ConfigListAdapter extends BaseAdapter {
		private Context mContext;
		/**
		 * Replaced whole by showList on each refresh, followed by notifyDataSetChanged.
		 */
		private ArrayList<CallSettingsListDataEntry> configArrayList;
		private LayoutInflater mInflater;

		public ConfigListAdapter(Context context, ArrayList<CallSettingsListDataEntry> results) {
			mContext = context;
			configArrayList = results;
			mInflater = LayoutInflater.from(context);
		}

		public boolean isEnabled(int position) {
			// The ListView delivers no item clicks for rows that return false here, which is how
			// the number row becomes read-only.
			return configArrayList.get(position).isClickable;
		}

		public int getCount() {
			return configArrayList.size();
		}

		public Object getItem(int position) {
			return configArrayList.get(position);
		}

		/**
		 * Returns the feature index, not the position, matching the feature read in onItemClick.
		 */
		public long getItemId(int position) {
			return configArrayList.get(position).feature;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Recycled rows reuse their holder, so both views are set again below for every
			// position.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.preference, null);
				holder = new ViewHolder();
				holder.title = (TextView) convertView.findViewById(android.R.id.title);
				holder.summary = (TextView) convertView.findViewById(android.R.id.summary);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			int feature = configArrayList.get(position).feature;
			holder.title.setText(mContext.getString(featureNames[feature]));

			String data = configArrayList.get(position).data;
			// An empty or null value hides the summary line. Because the row is recycled, it has
			// to be shown again explicitly for the next row.
			if (TextUtils.isEmpty(data)) {
				holder.summary.setVisibility(View.GONE);
			} else {
				holder.summary.setVisibility(View.VISIBLE);
				holder.summary.setText(data);
			}

			// Greys out non-clickable rows so they look different from the ones that can be
			// clicked.
			convertView.setEnabled(isEnabled(position));
			return convertView;
		}

		static class ViewHolder {
			TextView title;
			TextView summary;
		}
	}

	/**
	 * Inner class, so each entry holds a reference to the activity. feature defaults to 0, which
	 * is the enabled feature, until setEntry is called.
	 */
	class CallSettingsListDataEntry {
		public String data = null;
		public int feature = 0;
		/**
		 * Only the number row is set false, and only above version 20.
		 */
		public boolean isClickable = true;

		void setEntry(int feature, String data) {
			this.feature = feature;
			this.data = data;
		}
	}

}
