/*
 * Lets the user switch between buddies and groups (only with XMPP) and the phone-book and
 * directory search, each a child fragment found by its tag, plus an add menu. The view creation
 * reads whether XMPP is on once, adds the children and wires the two switch buttons and the add
 * button. While resumed, the tab hears contact changes from the XMPP contact manager and redraws
 * the buddies on the UI thread. Taps, long presses and menu commands go out to the activity
 * through whichever listener interfaces it implements; the activity calls back to mark or unmark
 * the contact whose card shows.
 */
package com.welmelin.android.common.tab;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.belrito.android.common.adapter.ContactListAdapter;
import com.belrito.android.common.adapter.DialogListAdapter;
import com.belrito.android.common.adapter.DialogListItem;
import com.belrito.android.common.fragments.AddContactOverflowFragment;
import com.belrito.android.common.fragments.BuddiesFragment;
import com.belrito.android.common.fragments.ContactAddFragment;
import com.belrito.android.common.fragments.ContactsFragment;
import com.belrito.android.common.listener.AddNewContactListener;
import com.belrito.android.common.listener.ContactListListener;
import com.belrito.android.common.listener.GroupOverflowEventListener;
import com.belrito.android.common.listener.GroupManagementListener;
import com.belrito.android.common.listener.OnAddContactOverflowEventListener;
import com.belrito.android.common.listener.OnContactChangedEventListener;
import com.belrito.android.common.listener.ViewContactDetailsListener;
import com.belrito.android.common.localization.OnLanguageChangedListener;
import com.belrito.android.xmpp.XMPPContactManager;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.utils.Log;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.belrito.xmpp.android.extended.Group;
import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.util.PhoneBookUtils;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import java.util.ArrayList;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.XMPPException;

/**
 * The contacts tab: the groups and buddies (with XMPP) and the phone-book and directory search, one
 * shown at a time. A tap opens the contact's card, a long press on a buddy offers a chat and its
 * removal, a tap on a group its chat, editing and removal, and the add button opens the add menu
 * (buddy, conference contact, phone-book contact, group).
 */
public class ContactTabFragment extends Fragment implements TabAdapter, OnLanguageChangedListener,
		OnAddContactOverflowEventListener, OnContactChangedEventListener {

	/**
	 * Told when the user starts a chat with a contact of the list.
	 */
	public interface OnStartChatEventListener {
		void onStartChatEvent(AbstractContact contact);
	}

	private static final String TAG = Log.getTagClient(ContactTabFragment.class);
	/**
	 * Tags by which the children are looked up; listOf also picks each child's list id by its tag.
	 */
	private static final String TAG_BUDDIES = "CONTACT_TAB_BUDDIES";
	private static final String TAG_DIRECTORY = "CONTACT_TAB_DIRECTORY";
	private static final String TAG_OVERFLOW = "CONTACT_TAB_OVERFLOW";

	private Button buddiesButton;
	private Button directoryButton;
	private View buddiesContent;
	private View directoryContent;
	private View overflowContent;
	/**
	 * Read on each view creation; it decides whether the buddy child, its button and the add
	 * button exist.
	 */
	private boolean xmppEnabled;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.contact_tab_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		xmppEnabled = ClientCommonApplication.getInstance().isXmppEnabled();
		buddiesButton = (Button) view.findViewById(R.id.contact_tab_buddies);
		directoryButton = (Button) view.findViewById(R.id.contact_tab_directory);
		buddiesContent = view.findViewById(R.id.contact_tab_buddies_content);
		directoryContent = view.findViewById(R.id.contact_tab_directory_content);
		overflowContent = view.findViewById(R.id.contact_tab_overflow);
		View addButton = view.findViewById(R.id.contact_tab_add);

		// Children only on first creation, as restored ones come back by themselves. Without XMPP
		// no buddy child exists, so listOf(TAG_BUDDIES) and reloadBuddies find nothing.
		if (savedInstanceState == null) {
			android.support.v4.app.FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			ft.add(R.id.contact_tab_directory_content, new DirectoryListFragment(), TAG_DIRECTORY);
			if (xmppEnabled) {
				ft.add(R.id.contact_tab_buddies_content, new BuddyListFragment(), TAG_BUDDIES);
			}
			ft.commit();
		}
		// Without XMPP there are no buddies and nothing to add.
		buddiesButton.setVisibility(xmppEnabled ? View.VISIBLE : View.GONE);
		addButton.setVisibility(xmppEnabled ? View.VISIBLE : View.GONE);
		// The buddies show first with XMPP, else the directory.
		showBuddies(xmppEnabled);

		buddiesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showBuddies(true);
			}
		});
		directoryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showBuddies(false);
			}
		});
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The add button toggles the menu open and shut.
				if (overflowContent.getVisibility() == View.VISIBLE) {
					hideOverflow();
				} else {
					showOverflow();
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Heard only while resumed; the reload catches changes made while paused.
		ClientCommonApplication.getInstance().getXmppContactManager().addContactChangedEventListener(this);
		reloadBuddies();
	}

	@Override
	public void onPause() {
		ClientCommonApplication.getInstance().getXmppContactManager().removeContactChangedEventListener(this);
		super.onPause();
	}

	private void showBuddies(boolean buddies) {
		buddiesContent.setVisibility(buddies ? View.VISIBLE : View.GONE);
		directoryContent.setVisibility(buddies ? View.GONE : View.VISIBLE);
		buddiesButton.setEnabled(!buddies);
		directoryButton.setEnabled(buddies);
		// The keyboard is hidden on each switch, since the directory search may have opened it.
		ContextUtils.hideSoftInput(getActivity(), directoryContent);
	}

	private void showOverflow() {
		FragmentManager fm = getChildFragmentManager();
		// The menu fragment is made once and kept; later opens and closes only change its
		// container's visibility.
		if (fm.findFragmentByTag(TAG_OVERFLOW) == null) {
			AddContactOverflowFragment overflow = new AddContactOverflowFragment();
			overflow.setEventListener(this);
			fm.beginTransaction().add(R.id.contact_tab_overflow, overflow, TAG_OVERFLOW).commit();
		}
		overflowContent.setVisibility(View.VISIBLE);
	}

	private void hideOverflow() {
		// Also reached from onTabUnselected and canGoBackground, possibly before the view exists.
		if (overflowContent != null) {
			overflowContent.setVisibility(View.GONE);
		}
	}

	/**
	 * Commands of the add menu: 0 a buddy, 1 a conference contact, 2 a phone-book contact (the
	 * phone book's own form), 3 a group. The menu closes first.
	 */
	@Override
	public void onAddContactOverflowEvent(int command) {
		// Every command closes the menu first; an unknown command does nothing else.
		hideOverflow();
		Activity activity = getActivity();
		switch (command) {
			case AddContactOverflowFragment.REQUEST_CODE_ADD_BUDDY:
				if (activity instanceof AddNewContactListener) {
					((AddNewContactListener) activity).onAddContact(ContactAddFragment.ACTION_ADD_IM);
				}
				break;
			case AddContactOverflowFragment.REQUEST_CODE_ADD_CONFERENCE:
				if (activity instanceof AddNewContactListener) {
					((AddNewContactListener) activity).onAddContact(ContactAddFragment.ACTION_ADD_CONFERENCE);
				}
				break;
			case AddContactOverflowFragment.REQUEST_CODE_ADD_LOCAL_CONTACT:
				PhoneBookUtils.addToNativePhonebook(activity, null, null, null);
				break;
			case AddContactOverflowFragment.REQUEST_CODE_ADD_GROUP:
				if (activity instanceof GroupManagementListener) {
					((GroupManagementListener) activity).onCreateNewGroup();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * False when back only closed the add menu, so the screen stays; true otherwise.
	 */
	public boolean canGoBackground() {
		// Back with the menu open only closes it.
		if (overflowContent != null && overflowContent.getVisibility() == View.VISIBLE) {
			hideOverflow();
			return false;
		}
		return true;
	}

	/**
	 * Marks the buddy or entry whose card shows (matched by id).
	 */
	public void onSelectContact(AbstractContact contact) {
		ListView list = listOf(TAG_BUDDIES);
		// With no buddy list yet, or no contact, nothing is marked.
		if (list == null || contact == null) {
			return;
		}
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			// The first row whose contact has the same id is checked; group rows are skipped, as
			// they are not AbstractContact.
			if (item instanceof AbstractContact && ((AbstractContact) item).getId().equals(contact.getId())) {
				list.setItemChecked(i, true);
				return;
			}
		}
	}

	/**
	 * Marks the phone-book or directory contact whose card shows.
	 */
	public void onSelectContact(ContactInfo contactInfo) {
		ListView list = listOf(TAG_DIRECTORY);
		if (list == null) {
			return;
		}
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			// Matched by identity only: an equal ContactInfo that is a different object, say from
			// a reloaded search, marks nothing.
			if (adapter.getItem(i) == contactInfo) {
				list.setItemChecked(i, true);
				return;
			}
		}
	}

	/**
	 * No contact is marked any more.
	 */
	public void onRemoveSelection() {
		// Both lists are cleared, since a mark may sit in either.
		for (String tag : new String[] {TAG_BUDDIES, TAG_DIRECTORY}) {
			ListView list = listOf(tag);
			if (list != null) {
				list.clearChoices();
				list.requestLayout();
			}
		}
	}

	/** The list of a child, once its view exists. */
	private ListView listOf(String tag) {
		if (!isAdded()) {
			return null;
		}
		Fragment child = getChildFragmentManager().findFragmentByTag(tag);
		if (child == null || child.getView() == null) {
			return null;
		}
		ListView list = (ListView) child.getView().findViewById(
				TAG_BUDDIES.equals(tag) ? android.R.id.list : R.id.frdirectoryListView);
		if (list != null) {
			// Set on each lookup, so a list made again after a reload still takes a mark.
			list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}
		return list;
	}

	/** Redraws the buddies from the address book (the roster). */
	private void reloadBuddies() {
		if (!isAdded()) {
			return;
		}
		Fragment buddies = getChildFragmentManager().findFragmentByTag(TAG_BUDDIES);
		// The instanceof check also covers a missing child, as null is no instance.
		if (buddies instanceof BuddyListFragment) {
			((BuddyListFragment) buddies).reload();
		}
	}

	@Override
	public void onContactChanged(AbstractContact contact) {
		Activity activity = getActivity();
		if (activity != null) {
			// Changes may come off the UI thread, so the reload is posted there; with no activity
			// the change is dropped and onResume reloads later.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					reloadBuddies();
				}
			});
		}
	}

	@Override
	public void onTabSelected() {
	}

	@Override
	public void onTabUnselected() {
		hideOverflow();
		// Leaving the tab closes the menu and the keyboard.
		ContextUtils.hideSoftInput(getActivity(), directoryContent);
	}

	@Override
	public void onClear() {
		onRemoveSelection();
	}

	@Override
	public void onRefresh() {
		reloadBuddies();
	}

	@Override
	public void onChangeViewOrientation(int orientation) {
	}

	@Override
	public void onLanguageChanged() {
		// Before the view exists there are no buttons to relabel.
		if (buddiesButton != null) {
			buddiesButton.setText(R.string.buddies);
			directoryButton.setText(R.string.directory);
		}
	}

	/**
	 * The phone-book and directory search; a tap opens the contact's card.
	 */
	public static class DirectoryListFragment extends ContactsFragment {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			Object item = adapterView.getItemAtPosition(position);
			// The keyboard of the search closes before the card opens.
			ContextUtils.hideSoftInput(getActivity(), view);
			if (item instanceof ContactInfo && getActivity() instanceof ViewContactDetailsListener) {
				((ViewContactDetailsListener) getActivity()).viewDirectoryContactDetail((ContactInfo) item);
			}
		}
	}

	/**
	 * The groups and buddies; a tap opens a buddy's card or a group's commands (chat, edit,
	 * remove), a long press a buddy's (chat, remove).
	 */
	public static class BuddyListFragment extends BuddiesFragment {

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					Object item = parent.getItemAtPosition(position);
					final Activity activity = getActivity();
					// Only contacts get the dialog, and only when the activity can both start a
					// chat and hear of a removal; otherwise the long press is not consumed.
					if (item instanceof AbstractContact && activity instanceof OnStartChatEventListener
							&& activity instanceof ContactListListener) {
						final AbstractContact contact = (AbstractContact) item;
						// Titles and commands in the same order: start chat, then remove.
						showCommands(contact.getDisplayName(), new int[] {R.string.start_chat, R.string.remove},
								new Runnable() {
									@Override
									public void run() {
										((OnStartChatEventListener) activity).onStartChatEvent(contact);
									}
								}, new Runnable() {
									@Override
									public void run() {
										remove(activity, contact);
									}
								});
						return true;
					}
					return false;
				}
			});
		}

		@Override
		public void onListItemClick(ListView l, View v, int position, long id) {
			Object item = l.getItemAtPosition(position);
			// A buddy row opens its card; a group row opens its commands.
			if (item instanceof AbstractContact && getActivity() instanceof ViewContactDetailsListener) {
				((ViewContactDetailsListener) getActivity()).viewContactDetail((AbstractContact) item);
			} else if (item instanceof Group && getActivity() instanceof GroupOverflowEventListener) {
				final Group group = (Group) item;
				final GroupOverflowEventListener listener = (GroupOverflowEventListener) getActivity();
				showCommands(group.getName(), new int[] {R.string.new_chat_group, R.string.edit, R.string.remove},
						new Runnable() {
							@Override
							public void run() {
								listener.onStartGroupChat(group);
							}
						}, new Runnable() {
							@Override
							public void run() {
								listener.onEditGroup(group);
							}
						}, new Runnable() {
							@Override
							public void run() {
								// The buddies are listed again right after the activity removes
								// the group.
								listener.onRemoveGroup(group);
								reload();
							}
						});
			}
		}

		/** A dialog of a row's commands (titles and what they do, in the same order). */
		private void showCommands(String title, int[] titles, final Runnable... commands) {
			// A tapped row's position indexes the commands, so titles and commands must match in
			// count and order: for a group, position 2 runs the removal.
			ArrayList<DialogListItem> items = new ArrayList<DialogListItem>();
			for (int t : titles) {
				items.add(new DialogListItem(getString(t)));
			}
			ListView list = new ListView(getActivity());
			list.setAdapter(new DialogListAdapter(getActivity(), items));
			final ThemedAlertDialog dialog = new ThemedAlertDialog.Builder(getActivity()).setTitle(title)
					.setContentView(list).setCancelable(true).setCanceledOnTouchOutside(true).build();
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The dialog closes before the command runs.
					dialog.dismiss();
					commands[position].run();
				}
			});
			dialog.show();
		}

		/**
		 * Removes the buddy from the address book and the roster on the server, then lists the
		 * buddies again and tells the activity.
		 */
		private void remove(final Activity activity, final AbstractContact contact) {
			// The removal runs on its own thread, as it reaches the server; on an XMPPException it
			// logs and stops, so the list is not reloaded and the activity is not told.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						ClientCommonApplication.getInstance().getXmppContactManager().getAddressbook()
								.removeContact((ExtendedContact) contact);
					} catch (XMPPException e) {
						Log.e(TAG, contact.getDisplayName() + " not removed", e);
						return;
					}
					// The list and the activity are updated back on the UI thread.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							reload();
							((ContactListListener) activity).onContactRemoved(contact);
						}
					});
				}
			}).start();
		}

		/**
		 * Lists the buddies again, as the address book has them now.
		 */
		void reload() {
			// Without a view nothing is listed; onResume reloads later.
			if (getView() == null) {
				return;
			}
			XMPPContactManager manager = ClientCommonApplication.getInstance().getXmppContactManager();
			// A new adapter each time, with the contacts, favorites and groups; any mark on the
			// list is lost.
			setListAdapter(new ContactListAdapter(getActivity(), manager.getContacts(),
					manager.getAddressbook().getFavorites(), manager.getAddressbook().getGroups()));
		}
	}
}
