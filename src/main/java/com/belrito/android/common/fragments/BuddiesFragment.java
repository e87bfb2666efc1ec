/*
 * Shows the XMPP contacts, with the favorites group, as a tab list for choosing someone to call.
 * It reports the chosen number and name to the host activity, which must implement
 * ContactChooserListener. A clicked contact with one number is reported at once, one with several
 * numbers opens a dialog to pick among them, and one with none shows a toast. The tab callbacks do
 * nothing.
 */
package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belrito.android.common.adapter.ContactListAdapter;
import com.belrito.android.common.adapter.DialogListAdapter;
import com.belrito.android.common.adapter.DialogListItem;
import com.belrito.android.common.listener.ContactChooserListener;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.extended.Communication;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.belrito.xmpp.android.extended.Group;
import com.welmelin.android.common.tab.TabAdapter;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import java.util.ArrayList;
import java.util.List;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class BuddiesFragment extends ListFragment implements TabAdapter {
    private ContactListAdapter adapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setEmptyText(getString(R.string.nophonenumbers));
        getListView().setDivider(getResources().getDrawable(R.color.listitem_divider_color));
        getListView().setDividerHeight(1);
        getListView().setCacheColorHint(getResources().getColor(R.color.listview_background));
        // Contacts and favorites are read once, when the activity is created, and handed to the
        // adapter.
        List<AbstractContact> contacts = ClientCommonApplication.getInstance().getXmppContactManager().getContacts();
        Group favorites = ClientCommonApplication.getInstance().getXmppContactManager().getAddressbook().getFavorites();
        adapter = new ContactListAdapter(getActivity(), contacts, favorites);
        setListAdapter(adapter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Uses the platform Log with a fixed tag rather than the app's tag helper.
        Log.i("FragmentComplexList", "Item clicked: " + id);

        String sipUri = null;
        String name = null;
        Object item = adapter.getItem(position);
        // The adapter mixes String rows with contacts, and clicks on a String row are ignored.
        if (item instanceof String) {
            return;
        }
        AbstractContact contact = (AbstractContact) item;
        // Extended contacts may hold several numbers; other contacts offer only their SIP URI and
        // name.
        if (contact instanceof ExtendedContact) {
            ExtendedContact extContact = (ExtendedContact) contact;
            ArrayList<Communication> numbers = extContact.getAllNumbers();
            name = extContact.getDisplayName();
            // With no numbers, sipUri stays null and the toast below is shown; two or more numbers
            // open the chooser and return here.
            if (numbers.size() == 1) {
                sipUri = numbers.get(0).getNumberToBeDialed();
            } else if (numbers.size() > 1) {
                showNumberChooserDialog(numbers, name);
                return;
            }
        } else {
            // For a plain contact the SIP URI is dialed directly, and getName, not getDisplayName,
            // supplies the label.
            sipUri = contact.getSipUri();
            name = contact.getName();
        }

        // Both click paths pass the trailing 0 to the listener as is.
        if (!TextUtils.isEmpty(sipUri)) {
            ((ContactChooserListener) getActivity())
                    .onContactNumberChosen(sipUri, name, 0);
        } else {
            BackgroundToast.show(getActivity(), getString(R.string.nophonenumber));
        }
    }

    private void showNumberChooserDialog(ArrayList<Communication> numbers,
                                         final String contactName) {
        // Each dialog row is labelled with the number to be dialed, and that label is what gets
        // reported on click.
        ArrayList<DialogListItem> menuItems = new ArrayList<DialogListItem>();
        for (Communication number : numbers) {
            menuItems.add(new DialogListItem(number.getNumberToBeDialed()));
        }

        final DialogListAdapter adapter = new DialogListAdapter(getActivity(),
                menuItems);

        final ListView list = new ListView(getActivity());
        list.setDivider(getActivity().getResources().getDrawable(
                R.color.listitem_divider_color));
        list.setDividerHeight(1);
        list.setCacheColorHint(getActivity().getResources().getColor(
                R.color.listview_background));
        list.setAdapter(adapter);

        ThemedAlertDialog.Builder menuBuilder = new ThemedAlertDialog.Builder(
                getActivity());
        // Pressing back or touching outside closes the dialog without choosing a number.
        menuBuilder.setTitle(contactName).setContentView(list)
                .setCancelable(true).setCanceledOnTouchOutside(true);
        final ThemedAlertDialog contextMenu = menuBuilder.build();

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                String number = adapter.getItem(position).getText()
                        .toString();
                // The dialog closes before the listener is called.
                contextMenu.dismiss();
                ((ContactChooserListener) getActivity())
                        .onContactNumberChosen(number, contactName, 0);
            }
        });
        contextMenu.show();
    }

    /**
     * Tab callbacks are required by TabAdapter and do nothing here.
     */
    @Override
    public void onTabSelected() {

    }

    @Override
    public void onTabUnselected() {

    }

    @Override
    public void onClear() {

    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onChangeViewOrientation(int newOrientation) {
    }
}
