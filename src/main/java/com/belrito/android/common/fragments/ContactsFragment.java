/*
 * Shows a searchable contact list that merges local contacts with enterprise directory results and
 * reports a chosen contact's default number to the host activity. Each new query reloads local
 * matches synchronously, redraws the list and may start an asynchronous directory search whose
 * results come back through onSearchCompleted or onSearchFailed and are applied on the UI thread.
 * directoryData holds both result sets and lastsearchstr the last query, so repeating a non-empty
 * query only redraws. The tab callbacks do nothing.
 */
package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.adapter.DirectoryListAdapter;
import com.belrito.android.common.listener.ContactChooserListener;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.contact.DirectoryContactsManager;
import com.belrito.android.xsilibrary.contact.DirectoryContactsSearchListener;
import com.belrito.android.xsilibrary.contact.LocalContactsManager;
import com.belrito.android.xsilibrary.core.ContactsData;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.welmelin.android.common.tab.TabAdapter;
import com.welmelin.android.common.ui.setting.XsiErrorToastUtil;
import com.welmelin.android.common.util.ContextUtils;

import java.util.ArrayList;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * A fragment to show the directory contact list
 */
public class ContactsFragment extends Fragment implements AdapterView.OnItemClickListener, DirectoryContactsSearchListener, TabAdapter {
    private EditText searchBox;
    private ImageButton searchButton;
    private ImageButton clearButton;
    private ListView contactListView;
    private LinearLayout progressBarWidget;
    private DirectoryListAdapter adapter = null;
    /**
     * Holds local and enterprise results together; showList draws all of them.
     */
    private ContactsData directoryData = new ContactsData();
    /**
     * Last query text; an empty query never counts as a repeat, so the first search still runs in
     * full.
     */
    private String lastsearchstr = "";

    private LocalContactsManager localContactsManager;
    private DirectoryContactsManager directoryContactsManager;

    /**
     * The manager singletons are fetched at construction, before any view exists.
     */
    public ContactsFragment() {
        localContactsManager = LocalContactsManager.getInstance(ClientCommonApplication.getInstance());
        directoryContactsManager = DirectoryContactsManager.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.contact_fragment,container,false);
        contactListView = (ListView) v.findViewById(R.id.frdirectoryListView);
        contactListView.setOnItemClickListener(this);
        contactListView.setDivider(getResources().getDrawable(R.color.listitem_divider_color));
        contactListView.setDividerHeight(1);
        contactListView.setCacheColorHint(getResources().getColor(R.color.listview_background));
        initSearchBox(v);

        return v;
    }

    private void initSearchBox(View v) {
        searchBox = (EditText) v.findViewById(R.id.search_name_field);
        searchButton = (ImageButton) v.findViewById(R.id.searchbutton);
        clearButton = (ImageButton) v.findViewById(R.id.clearbutton);
        progressBarWidget = (LinearLayout) v.findViewById(R.id.frsearchprogressbarwidget);

        // An initial search with the empty box fills the list before any typing.
        search();

        TextWatcher searchTextWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (TextUtils.isEmpty(searchBox.getText())) {
                    clearButton.setVisibility(View.GONE);
                } else {
                    clearButton.setVisibility(View.VISIBLE);
                }
                // Every keystroke runs search, so local contacts are queried again as the user
                // types.
                search();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        };
        searchBox.addTextChangedListener(searchTextWatcher);
        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // IME_NULL is what an enter key press reports, so it is handled like the search
                // action.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL) {
                    searchBox.clearFocus();
                    ContextUtils.hideSoftInput(getActivity(), searchBox);
                    search();
                    handled = true;
                }
                return handled;
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ContextUtils.hideSoftInput(ContactsFragment.this.getActivity(), searchBox);
                search();
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires the watcher, which also hides the clear button and
                // searches again with an empty query.
                searchBox.setText("");
                clearButton.setVisibility(View.GONE);
            }
        });

    }

    /**
     * A new adapter is built from all held contacts and the query each time; nothing is drawn once
     * the activity is gone or finishing.
     */
    private void showList(String searchStr) {
        ArrayList<ContactInfo> allContacts = directoryData.getAllContacts();
        if (isParentActivityAlive()) {
            adapter = new DirectoryListAdapter(getActivity(), allContacts, searchStr);
            contactListView.setAdapter(adapter);
        }
    }

    private void search() {
        String searchStr = searchBox.getText().toString().trim();
        // A repeated non-empty query redraws from the data already held without querying again; an
        // empty query always takes the full path.
        if (lastsearchstr.equals(searchStr) && !TextUtils.isEmpty(searchStr)) {
            showList(searchStr);
        } else {
            lastsearchstr = searchStr;
            // Old enterprise results are dropped first, so only local matches show until the
            // directory answers.
            directoryData.clearEnterpriseContacts();
            directoryData.setLocalContacts(localContactsManager.populateLocalContacts(searchStr));

            showList(searchStr);

            ClientCommonApplication app = ClientCommonApplication.getInstance();
            boolean isXsiCacheEnabled = app.getUCConfiguration().isXsiCacheEnabled();
            // The progress bar shows only when directory search is enabled and
            // handleDirectorySearch returns true; otherwise it is hidden.
            if (app.getUCConfiguration().isDirectorySearchEnabled()
                    && directoryContactsManager.handleDirectorySearch(searchStr,
                            this, app.getXsiRequestManager(),
                            false, isXsiCacheEnabled)) {
                showProgressBar();
            } else {
                hideProgressBar();
            }
        }
    }

    /**
     * Visibility changes are posted to the UI thread, so these helpers can be called from any
     * thread.
     */
    private void showProgressBar() {
        if (isParentActivityAlive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBarWidget.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    private void hideProgressBar() {
        if (isParentActivityAlive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBarWidget.setVisibility(View.GONE);
                }
            });
        }
    }

    private boolean isParentActivityAlive() {
        return getActivity() != null && !getActivity().isFinishing();
    }

    @Override
    public void onSearchCompleted(final ArrayList<ContactInfo> searchResult, final String searchString) {
        if (isParentActivityAlive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBarWidget.setVisibility(View.GONE);
                    // An answer for a query that no longer matches the box, compared ignoring
                    // case, is dropped so it cannot replace a newer search; the progress bar is
                    // hidden either way.
                    if (searchString.equalsIgnoreCase(searchBox.getText().toString().trim())) {
                        // A null result leaves the enterprise list empty but still redraws.
                        if (searchResult != null) {
                            directoryData.setEnterpriseContacts(searchResult);
                        }
                        showList(searchString);
                    }
                }
            });
        }
    }

    @Override
    public void onSearchFailed(XsiException e) {
        // The progress bar is hidden first; the error toast needs a live activity.
        hideProgressBar();
        if (isParentActivityAlive()) {
            XsiErrorToastUtil.showToast(getActivity(), e);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Object object = adapterView.getItemAtPosition(position);
        ContextUtils.hideSoftInput(getActivity(), searchBox);

        if (object instanceof ContactInfo) {
            ContactInfo info = (ContactInfo) object;
            // The host activity must implement ContactChooserListener or the cast throws; a
            // contact without a default number gives a toast instead.
            String sipUri = info.getDefaultNumber();
            if (!TextUtils.isEmpty(sipUri)) {
                ((ContactChooserListener) getActivity()).onContactNumberChosen(sipUri, info.getDisplayName(), 0);
            } else {
                BackgroundToast.show(getActivity(), getString(R.string.no_number));
            }
        }
    }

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
    public void onChangeViewOrientation(int currentOrientation) {
    }
}
