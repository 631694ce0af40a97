/*
 * Shows the device's contacts in a searchable list with alphabet section headers, and lets the
 * user extend a search to an enterprise directory whose results appear below the local ones in one
 * merged list. Typing in the search field is debounced through a Handler before startQuery asks
 * GlobalSearchManager for local results. onSearchResults hands each result set to one of two
 * ContactItemListAdapter instances, which sit inside a MergeAdapter together with a
 * search-directory row and a cancel row. Taps open a detail screen, and long presses open action
 * dialogs for deleting a contact or choosing a number to call through RADialerUIEngine. Lifecycle
 * callbacks add and remove the screen as a voicemail, contact-manager, login and directory-search
 * observer, and the list position is saved before a refresh and restored when results arrive.
 */
package com.belneza.RADialer.ui.mainscreen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.CursorAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.belneza.RADialer.ContactAlphabetIndexer;
import com.belneza.RADialer.ContactHolder;
import com.belneza.RADialer.ContactSearchEditText;
import com.belneza.RADialer.DirectoryDatabase;
import com.belneza.RADialer.DirectoryUserQueryRequest;
import com.belneza.RADialer.FavoriteDatabase.FavoriteDatabase;
import com.belneza.RADialer.IconBar;
import com.belneza.RADialer.PinnedHeaderListView;
import com.belneza.RADialer.PresenceUIEngine;
import com.belneza.RADialer.PresenceUIEngine.PeLoginListener;
import com.belneza.RADialer.R;
import com.belneza.RADialer.RADialer;
import com.belneza.RADialer.RADialerUIEngine;
import com.belneza.RADialer.RADialerUIEngine.ContactManagerListener;
import com.belneza.RADialer.RADialerUIEngine.VoicMailListener;
import com.belneza.RADialer.RAMPRequestTask;
import com.belneza.RADialer.RAMRRequest;
import com.belneza.RADialer.RegisterService;
import com.belneza.RADialer.contact.ContactItem;
import com.belneza.RADialer.contact.ContactManager;
import com.belneza.RADialer.contact.ContactPhotoManager;
import com.belneza.RADialer.dialog.DialogManager;
import com.belneza.RADialer.jni.ax.AxLog;
import com.belneza.RADialer.jni.ax.AxUtils;
import com.belneza.RADialer.jni.configmgr.configMgr;
import com.belneza.RADialer.jni.configmgr.configParams;
import com.belneza.RADialer.jni.transmgr.DirectoryUserEntry;
import com.belneza.RADialer.search.GlobalSearchManager;
import com.belneza.RADialer.search.GlobalSearchManager.SearchObserver;
import com.belneza.RADialer.search.SearchError;
import com.belneza.RADialer.search.SearchResultSet;
import com.belneza.RADialer.search.SearchableService.SearchType;
import com.belneza.RADialer.search.service.ContactSearchManager.ContactEntry;
import com.belneza.RADialer.search.service.ContactSearchManager.ContactSearchResultSet;
import com.belneza.RADialer.search.service.DirectorySearchManager;
import com.belneza.RADialer.search.service.DirectorySearchManager.DirectorySearchListener;
import com.belneza.RADialer.search.service.DirectorySearchManager.DirectorySearchResultSet;
import com.belneza.RADialer.ui.CallUsingPopUp;
import com.belneza.RADialer.ui.DialogFragmentWrapper;
import com.belneza.RADialer.ui.DialogFragmentWrapper.OnCreateDialogFragmentListener;
import com.belneza.RADialer.ui.FontTextView;
import com.belneza.RADialer.ui.mergeadapter.MergeAdapter;
import com.belneza.RADialer.ui.slidingmenu.framework.ActionBar.MenuCallBack;
import com.belneza.RADialer.ui.slidingmenu.framework.RADialerMainScreenAbstract;
import com.belneza.RADialer.ui.slidingmenu.framework.SlidingBaseActivity;
import com.belneza.RADialer.util.NewRelicHelpers;
import com.belneza.cas.network.CASException;
import com.belneza.cas.network.CASResult;
import com.belneza.cas.network.ICASResponseListener;
import com.belneza.cas.network.android.AndroidSessionHost;
import com.belneza.cas.network.command.VoicemailCommand;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Acts as the listener for almost every event it wires up: list clicks and long clicks, keys,
 * button clicks, search results, dialog creation, voicemail and contact-manager changes, directory
 * search resets and CAS command responses. Every query path ends in onSearchResults, which is the
 * only place cursors are handed to the adapters.
 */
public class AllContactsScreen extends RADialerMainScreenAbstract implements
        OnItemClickListener, OnKeyListener, SearchObserver, OnClickListener,
        OnCreateDialogFragmentListener, PeLoginListener, VoicMailListener, ContactManagerListener,
        DirectorySearchListener, OnItemLongClickListener, ICASResponseListener {

    /**
     * Clears the visible results as soon as the text starts to change and debounces the search
     * itself, so a burst of keystrokes leads to a single query rather than one per character.
     */
    class ContactTextWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable s) {

        }

        /**
         * Detaching both cursors before the edit means no stale rows matching the old text stay on
         * screen while the new query runs; ContactItemListAdapter.changeCursor also drops the
         * section indexer when given null.
         */
        @Override
        public void beforeTextChanged(CharSequence s, int start, int before, int count) {
            if (mContactListAdapter != null) {
                mContactListAdapter.changeCursor(null);
            }
            if (mDirectoryListAdapter != null) {
                mDirectoryListAdapter.changeCursor(null);
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            mIsTyping = true;
            // Each keystroke cancels the pending message and posts a fresh one, so the delay
            // restarts every time. For example, three keys typed faster than
            // SEARCH_TYPING_INTERVAL leave just the last message, and mSearchTypingHandler runs
            // one query after the final key.
            if (mSearchTypingHandler.hasMessages(SEARCH_TYPING_WHAT)) {
                mSearchTypingHandler.removeMessages(SEARCH_TYPING_WHAT);
            }
            mSearchTypingHandler.sendEmptyMessageDelayed(SEARCH_TYPING_WHAT, SEARCH_TYPING_INTERVAL);
        }

    }

    /**
     * Inflates the header layout that carries one right-hand icon; setContentMenu later binds
     * R.id.img_right_icon in that layout to the add-contact action.
     */
    @Override
    public void loadHeader() {
        super.createHeader(R.layout.screen_header_one_right_icon);
    }

    /**
     * Stored as the pinned header view's tag so the title view lookup and its original text
     * colours and background are captured once and can be restored when the header becomes fully
     * opaque again.
     */
    private static final class PinnedHeaderCache {
        public TextView titleView;

        public ColorStateList textColor;

        public Drawable background;

    }
    /**
     * Backs the number chooser in showDialDialog using two parallel lists: entry i of phoneNumbers
     * is shown with entry i of phoneLabels, so both lists must have the same length and order.
     * getCount uses phoneNumbers alone, so a shorter label list would fail in getView.
     */
    static class PhoneAdapter extends BaseAdapter {
        ArrayList<String> phoneNumbers;

        ArrayList<String> phoneLabels;

        Context mContext;

        private LayoutInflater mInflater;

        public PhoneAdapter(Context context, ArrayList<String> phoneNumbers,
                ArrayList<String> phoneLabels) {
            this.mInflater = LayoutInflater.from(context);
            this.phoneNumbers = phoneNumbers;
            this.phoneLabels = phoneLabels;
            this.mContext = context;
        }

        @Override
        public int getCount() {
            return phoneNumbers.size();
        }

        @Override
        public Object getItem(int position) {
            return phoneNumbers.get(position);
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        /**
         * Inflates a new row on every call and ignores convertView; the number chooser lists only
         * a few entries, so no view is recycled.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = mInflater.inflate(R.layout.contact_phone_chooser, null);
            TextView phoneNumber = (TextView) view.findViewById(R.id.phone_number_chooser);
            String number = phoneNumbers.get(position);
            phoneNumber.setText(number);
            TextView phoneNumberLabel = (TextView) view.findViewById(R.id.phone_number_label);
            String label = phoneLabels.get(position);
            // The label line reads as the localized "call" string followed by the label, for
            // example the call string plus a space plus a type label such as a mobile label.
            phoneNumberLabel.setText(mContext.getString(R.string.call) + " " + label);
            return view;
        }
    }

    /**
     * One instance lists local contacts and another lists directory entries; mTypeSearch picks the
     * row binding, the count header wording and how getItem unwraps the cursor. The adapter can
     * prepend a summary row, in which case every list position is shifted by one before it reaches
     * the cursor.
     */
    private final class ContactItemListAdapter extends CursorAdapter implements SectionIndexer,
            PinnedHeaderListView.PinnedHeaderAdapter {

        private int mFrequentSeparatorPos;

        /**
         * Set to true by startQuery before a local search and cleared by changeCursor once a
         * non-null contact cursor arrives.
         */
        private boolean mLoading = true;

        private CharSequence mUnknownNameText;

        /**
         * Uses the default mTypeSearch of CONTACT_SEARCH.
         */
        public ContactItemListAdapter(Context context) {
            super(context, null, false);
            mUnknownNameText = context.getText(android.R.string.unknownName);
        }

        /**
         * Used with DIRECTORY_SEARCH for the directory list; the type is fixed for the lifetime of
         * the adapter.
         */
        public ContactItemListAdapter(Context context, int typeSearch) {
            super(context, null, false);
            mUnknownNameText = context.getText(android.R.string.unknownName);
            mTypeSearch = typeSearch;
        }
        /**
         * Holds the {@link SectionIndexer} used to produce the section headers.
         */
        private SectionIndexer mIndexer;

        private boolean mDisplaySectionHeaders = true;

        /**
         * Defaults to true, which makes position 0 the count row; setupListView switches it off
         * for both adapters, so there list positions map straight to cursor rows.
         */
        private boolean mShowNumberOfContacts = true;

        private int mTypeSearch = CONTACT_SEARCH;

        public int getTypeSearch() {
            return mTypeSearch;
        }

        public boolean isDisplaySectionHeadersEnabled() {
            return mDisplaySectionHeaders;
        }

        public void setDisplaySectionHeader(boolean isDisplaySectionHeader) {
            mDisplaySectionHeaders = isDisplaySectionHeader;
        }

        public boolean isShowNumberOfContacts() {
            return mShowNumberOfContacts;
        }

        public void setShowNumberOfContacts(boolean isShowNumberOfContacts) {
            mShowNumberOfContacts = isShowNumberOfContacts;
        }

        /**
         * CursorAdapter calls this when its cursor reports a change, and onRestart calls it
         * directly. The contact adapter re-runs the local query and the directory adapter re-runs
         * the enterprise search, each of which ends in changeCursor through onSearchResults.
         */
        @Override
        protected void onContentChanged() {
            CharSequence constraint = null;
            if (TextUtils.isEmpty(constraint)) {
                if (mTypeSearch == CONTACT_SEARCH) {
                    startQuery();
                } else if (mTypeSearch == DIRECTORY_SEARCH) {
                    updateDirectoryListView(false);
                }
            } else {
                Filter filter = getFilter();
                filter.filter(constraint);
            }
        }

        public void setLoading(boolean loading) {
            mLoading = loading;
        }

        /**
         * With the count row enabled, position 0 is the summary view and position n binds cursor
         * row n-1; for example, position 3 binds row 2.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            if (position == 0 && mShowNumberOfContacts) {
                v = getTotalContactCountView(parent);
            } else {
                int realPosition = getRealPosition(position);
                Cursor cursor = getCursor();
                cursor.moveToPosition(realPosition);
                // Only views tagged with a ContactHolder are reused, because bindView reads the
                // holder from the tag; the count row built by getTotalContactCountView sets no
                // tag, so it is never rebound as a contact row.
                if (convertView == null || convertView.getTag() == null) {
                    v = newView(AllContactsScreen.this.mContext, cursor, parent);
                } else {
                    v = convertView;
                }
                bindView(v, AllContactsScreen.this.mContext, cursor);
                // Section headers are computed from the real cursor position, since the indexer
                // was built over the cursor and knows nothing about the count row.
                bindSectionHeader(v, realPosition, mDisplaySectionHeaders);
            }
            return v;
        }

        /**
         * Builds the summary row from getRealCount, the cursor size without the row itself. The
         * directory adapter uses the directory layout and strings, and the contact adapter picks
         * the phones-only or all-contacts plural depending on mDisplayOnlyPhones, which starts out
         * false.
         */
        private View getTotalContactCountView(ViewGroup parent) {
            View view = null;
            if (mTypeSearch == DIRECTORY_SEARCH) {
                view = AllContactsScreen.this.mContext.getLayoutInflater().inflate(
                        R.layout.directory_total_user_entries, parent, false);
                TextView totalUserEntries = (TextView) view
                        .findViewById(R.id.totalDirectoryUserEntriesText);
                int count = getRealCount();
                String text = getQuantityText(count, R.string.listDirectoryUserEntriesZero,
                        R.plurals.listDirectoryUserEntries);
                totalUserEntries.setText(text);
            } else {
                view = AllContactsScreen.this.mContext.getLayoutInflater().inflate(
                        R.layout.contact_total_contacts, parent, false);
                TextView totalContacts = (TextView) view
                        .findViewById(R.id.totalContactsText);
                String text;
                int count = getRealCount();
                if (mDisplayOnlyPhones) {
                    text = getQuantityText(count, R.string.listTotalAllContactsZero,
                            R.plurals.listTotalPhoneContacts);
                } else {
                    text = getQuantityText(count, R.string.listTotalAllContactsZero,
                            R.plurals.listTotalAllContacts);
                }
                totalContacts.setText(text);
            }
            return view;
        }

        /**
         * Builds a row and caches its child views in a ContactHolder tag so bindView does no
         * lookups. When configMgr.isServerCosmo() is false, the layout with photo, message,
         * voicemail, presence, status and location images is used and those views are stored in
         * the holder's photoHolder; otherwise new_contacts_list_item_view is inflated and only the
         * text views are filled in.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater li = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            TextView tvContactName;
            TextView tvCompanyName;
            TextView tvCompanyTitle;
            TextView tvPersonalIndicator;
            View itemView;
            ContactHolder contactHolder = new ContactHolder();
            if (!configMgr.isServerCosmo()) {
                itemView = li.inflate(R.layout.contact_list_item_view, parent, false);
                contactHolder.photoHolder.imgNewMessage = (ImageView) itemView
                        .findViewById(R.id.img_message);
                contactHolder.photoHolder.imNewVoiceMail = (ImageView) itemView
                        .findViewById(R.id.img_voice);
                contactHolder.photoHolder.qcbContactPhoto = (ImageView) itemView
                        .findViewById(R.id.contact_photo);
                contactHolder.photoHolder.contactPresenceRelative = (RelativeLayout) itemView
                        .findViewById(R.id.contact_status);
                contactHolder.photoHolder.imgStatus = (ImageView) itemView
                        .findViewById(R.id.img_status);
                contactHolder.photoHolder.imgLocation = (ImageView) itemView
                        .findViewById(R.id.img_location);
            } else {
                itemView = li.inflate(R.layout.new_contacts_list_item_view, parent, false);
            }
            tvContactName = (TextView) itemView.findViewById(R.id.contact_name);
            tvCompanyName = (TextView) itemView.findViewById(R.id.company_name);
            tvCompanyTitle = (TextView) itemView.findViewById(R.id.company_title);
            tvPersonalIndicator = (TextView) itemView.findViewById(R.id.personal_indicator);
            contactHolder.tvContactName = tvContactName;
            contactHolder.tvCompanyName = tvCompanyName;
            contactHolder.tvCompanyTitle = tvCompanyTitle;
            contactHolder.tvPersonalIndicator = tvPersonalIndicator;
            itemView.setTag(contactHolder);
            return itemView;
        }

        /**
         * Fills a row from the cursor's current row, which getView has already positioned. Nothing
         * is bound unless the cursor is a ContactSearchResultSet or DirectorySearchResultSet, so
         * another cursor type leaves the view as it was.
         */
        @Override
        public void bindView(View itemView, Context context, Cursor cursor) {
            if (cursor != null && ((cursor instanceof ContactSearchResultSet) || (cursor instanceof DirectorySearchResultSet))
                    && itemView != null) {
                ContactHolder contactholder = (ContactHolder) itemView.getTag();
                if (mTypeSearch == DIRECTORY_SEARCH) {
                    // Directory rows read the full name by column index 1 rather than through a
                    // result object, matching USER_ENTRY_FULL_NAME_COLUMN_INDEX.
                    String name = cursor.getString(USER_ENTRY_FULL_NAME_COLUMN_INDEX);
                    if (!(name == null || TextUtils.isEmpty(name))) {
                        contactholder.tvContactName.setText(name);
                        // A directory entry only gets a photo when a local contact with exactly
                        // the same name exists in ContactManager; otherwise the photo views keep
                        // whatever they last showed.
                        ContactItem contactItem = mContactManager.findContactByName(name);
                        if (!configMgr.isServerCosmo()) {
                            if (contactItem != null) {
                                mContactPhotoManager.bindPhoto(contactholder.photoHolder, contactItem);
                            }
                        }
                    } else {
                        name = mUnknownNameText.toString();
                        contactholder.tvContactName.setText(name);
                    }
                    // INVISIBLE rather than GONE keeps the space of the company and title lines,
                    // so directory rows have the same height as contact rows.
                    contactholder.tvCompanyName.setVisibility(View.INVISIBLE);
                    contactholder.tvCompanyName.setText("");
                    contactholder.tvCompanyTitle.setVisibility(View.INVISIBLE);
                    contactholder.tvCompanyTitle.setText("");
                } else if (mTypeSearch == CONTACT_SEARCH) {
                    ContactEntry contact = ((ContactSearchResultSet) cursor).getObject();
                    String displayName = contact.getName();
                    // The lookup happens before the empty-name check, so an unnamed contact is
                    // searched for with a null or empty name.
                    ContactItem contactItem = mContactManager.findContactByName(displayName);
                    if (!(displayName == null || TextUtils.isEmpty(displayName))) {
                        contactholder.tvContactName.setText(displayName);
                    } else {
                        /*
                         * there is no name
                         */
                        contactholder.tvContactName.setText(mUnknownNameText);
                    }
                    if (!configMgr.isServerCosmo()) {
                        mContactPhotoManager.bindPhoto(contactholder.photoHolder, contactItem);
                    }
                    String company = contact.getCompany();
                    if (!TextUtils.isEmpty(company)) {
                        contactholder.tvCompanyName.setVisibility(View.VISIBLE);
                        contactholder.tvCompanyName.setText(company);
                    } else {
                        contactholder.tvCompanyName.setVisibility(View.INVISIBLE);
                        contactholder.tvCompanyName.setText("");
                    }
                    String title = contact.getTitle();
                    if (!TextUtils.isEmpty(title)) {
                        contactholder.tvCompanyTitle.setVisibility(View.VISIBLE);
                        contactholder.tvCompanyTitle.setText(title);
                    } else {
                        contactholder.tvCompanyTitle.setVisibility(View.INVISIBLE);
                        contactholder.tvCompanyTitle.setText("");
                    }
                    // GONE removes the personal indicator entirely for contacts whose isPersonal
                    // flag is false.
                    contactholder.tvPersonalIndicator.setVisibility(contact.isPersonal() ? View.VISIBLE : View.GONE);
                }
            }
        }

        /**
         * Shows the section letter on the first row of each section and hides the divider under
         * the last row of a section. For example, with section A starting at 0 and B at 4, row 0
         * shows "A", row 3 has no divider, and row 4 shows "B". The check at the end decides the
         * divider for every row, overriding the one set in the branch above it.
         */
        private void bindSectionHeader(View itemView, int position, boolean displaySectionHeaders) {
            TextView tvHeader = (TextView) itemView.findViewById(R.id.contact_header_text);
            View ivDivider = itemView.findViewById(R.id.contact_divider);
            final int section;
            if (!displaySectionHeaders) {
                setSectionHeader(tvHeader, null);
                setDividerVisible(ivDivider, true);
            } else {
                section = getSectionForPosition(position);
                if (getPositionForSection(section) == position) {
                    String title = (String) mIndexer.getSections()[section];
                    setSectionHeader(tvHeader, title);
                } else {
                    setDividerVisible(ivDivider, false);
                    setSectionHeader(tvHeader, null);
                }
                // getPositionForSection(section + 1) - 1 is the index of the last row of the
                // current section.
                if (getPositionForSection(section + 1) - 1 == position) {
                    setDividerVisible(ivDivider, false);
                } else {
                    setDividerVisible(ivDivider, true);
                }
            }
        }

        /**
         * Sets section header or hides it if the title is null.
         */
        private void setSectionHeader(TextView view, String title) {
            if (title == null) {
                view.setVisibility(View.GONE);
            } else {
                view.setVisibility(View.VISIBLE);
                view.setText(title);
            }
        }

        private void setDividerVisible(View view, boolean visible) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        /**
         * A count of zero uses a separate string instead of a plural. Otherwise the plural format
         * chosen by the resource system for the count is filled with String.format; for count 3,
         * the format selected for 3 receives 3 as its argument.
         */
        protected String getQuantityText(int count, int zeroResourceId, int pluralResourceId) {
            if (count == 0) {
                return getString(zeroResourceId);
            } else {
                String format = getResources()
                        .getQuantityText(pluralResourceId, count).toString();
                return String.format(format, count);
            }
        }

        /**
         * Every cursor change, including clearing with null, resets the separator position and
         * rebuilds the section indexer so headers match the new rows. The superclass call swaps in
         * the new cursor.
         */
        @Override
        public void changeCursor(Cursor cursor) {
            if (mTypeSearch == CONTACT_SEARCH) {
                if (cursor != null) {
                    setLoading(false);
                }
            }
            mFrequentSeparatorPos = ListView.INVALID_POSITION;
            super.changeCursor(cursor);

            updateIndexer(cursor);
        }

        /**
         * Updates the indexer, which is used to produce headers for each section.
         */
        private void updateIndexer(Cursor cursor) {
            if (cursor == null) {
                mIndexer = null;
            } else {
                // The indexer groups rows by the name in column 1 using the alphabet string from
                // resources, so the cursor must keep the display name in that column.
                mIndexer = new ContactAlphabetIndexer(cursor, SUMMARY_DISPLAY_NAME_COLUMN_INDEX,
                        AllContactsScreen.this.mContext.getResources().getString(R.string.search_alphabet_table));
            }
        }

        /**
         * With no cursor, a single blank section is reported so callers still get a non-empty
         * array; position and section lookups then return -1.
         */
        @Override
        public Object[] getSections() {
            return mIndexer == null ? new String[] {
                " "
            } : mIndexer.getSections();
        }

        @Override
        public int getPositionForSection(int sectionIndex) {
            return mIndexer == null ? -1 : mIndexer.getPositionForSection(sectionIndex);
        }

        @Override
        public int getSectionForPosition(int position) {
            return mIndexer == null ? -1 : mIndexer.getSectionForPosition(position);
        }

        /**
         * The count row is not clickable; when it is disabled, every position is enabled.
         */
        @Override
        public boolean isEnabled(int position) {
            return !mShowNumberOfContacts || position != 0;
        }

        /**
         * Adds one for the count row; for example, 10 rows report 11 when the row is shown.
         */
        @Override
        public int getCount() {
            int superCount = super.getCount();
            if (mShowNumberOfContacts) {
                superCount++;
            }
            return superCount;
        }

        public int getRealCount() {
            return super.getCount();
        }

        /**
         * Subtracts one for the count row, so position 0 maps to -1 in that mode, which getItem
         * and getItemId treat as "no row".
         */
        private int getRealPosition(int pos) {
            return mShowNumberOfContacts ? pos - 1 : pos;
        }

        /**
         * CursorAdapter.getItem moves the cursor and returns the cursor itself, so the cast to the
         * result-set type is followed by getObject to get the row's entry. Directory adapters
         * yield the entries that onItemClick casts to DirectoryUserEntry; contact adapters yield
         * ContactEntry objects.
         */
        @Override
        public Object getItem(int pos) {
            int realPosition = getRealPosition(pos);
            Object result = null;
            if (realPosition < 0) {
                result = null;
            } else {
                result = mTypeSearch == DIRECTORY_SEARCH ? ((DirectorySearchResultSet) super
                        .getItem(realPosition)).getObject() : ((ContactSearchResultSet) super
                        .getItem(realPosition)).getObject();
            }
            return result;
        }

        /**
         * Returns 0 for the count row instead of asking the cursor for position -1.
         */
        @Override
        public long getItemId(int pos) {
            int realPosition = getRealPosition(pos);
            return realPosition < 0 ? 0 : super.getItemId(realPosition);
        }

        @Override
        public int getPinnedHeaderState(int position) {
            return 0;
        }

        /**
         * Updates the floating header for the section at the given list position and fades it by
         * alpha, 0 to 255. At 255 the cached drawable and colour list are restored; below that,
         * both the background and the text are faded.
         */
        @Override
        public void configurePinnedHeader(View header, int position, int alpha) {
            PinnedHeaderCache cache = (PinnedHeaderCache) header.getTag();
            if (cache == null) {
                cache = new PinnedHeaderCache();
                cache.titleView = (TextView) header.findViewById(R.id.header_text);
                cache.textColor = cache.titleView.getTextColors();
                cache.background = header.getBackground();
                header.setTag(cache);
            }
            int realPosition = getRealPosition(position);
            final int section;

            section = getSectionForPosition(realPosition);

            String title = (String) mIndexer.getSections()[section];
            cache.titleView.setText(title);

            if (alpha == 255) {
                header.setBackgroundDrawable(cache.background);
                cache.titleView.setTextColor(cache.textColor);
            } else {
                // The background is the pinned-header colour scaled toward black: a red channel of
                // 200 at alpha 128 gives 200 * 128 / 255 = 100 after integer division.
                header.setBackgroundColor(Color.rgb(
                        Color.red(mPinnedHeaderBackgroundColor) * alpha / 255,
                        Color.green(mPinnedHeaderBackgroundColor) * alpha / 255,
                        Color.blue(mPinnedHeaderBackgroundColor) * alpha / 255));
                int textColor = cache.textColor.getDefaultColor();
                // The text keeps its default RGB and only gains alpha as its transparency, so it
                // fades with the header.
                cache.titleView.setTextColor(Color.argb(alpha, Color.red(textColor), Color.green(
                        textColor), Color.blue(textColor)));
            }
        }
    }

    private static final String TAG = "AllContactsActivity";

    View mChildViewFirst;

    private CallUsingPopUp mCallUsingPopUp;

    /**
     * Column positions used when reading directory rows; bindView reads the full name at index 1.
     */
    public static final int USER_ENTRY_ID_COLUMN_INDEX = 0;

    public static final int USER_ENTRY_FULL_NAME_COLUMN_INDEX = 1;

    /**
     * Consecutive dialog ids, 0 to 4, that onCreateDialog switches on;
     * DialogFragmentWrapper.showDialog and removeDialog pass them back.
     */
    public static final int DIALOG_PROGRESS = 0;

    public static final int DIALOG_CANCALLED_QUERY = DIALOG_PROGRESS + 1;

    public static final int DIALOG_FAILED_QUERY = DIALOG_CANCALLED_QUERY + 1;

    public static final int DIALOG_NARROW_SEARCH = DIALOG_FAILED_QUERY + 1;

    public static final int DIALOG_ADDING_TO_CONTACTS_PROGRESS = DIALOG_NARROW_SEARCH + 1;

    /**
     * Set by onSearchResults before it asks for DIALOG_FAILED_QUERY, whose builder reads
     * mErrorReason from it.
     */
    SearchError errorDirectorySearch;

    /**
     * mFirstVisible and mTopListViewPosition together record the list position: the adapter index
     * of the first visible row and that row's top offset in pixels.
     */
    int mFirstVisible;

    InputMethodManager mIMethodManager;

    private View mCancelSearchDirectoryView;

    private ContactPhotoManager mContactPhotoManager;

    private ImageView mClearTextImg;

    private ContactSearchEditText mSearchContactEditText;

    private View mSearchDirectoryView;

    private PresenceUIEngine mPeUIEngine = null;

    private RADialerUIEngine uiEngine = null;

    private int mPinnedHeaderBackgroundColor;

    private boolean mDisplayOnlyPhones = false;

    private MergeAdapter mergeAdapter = null;

    /**
     * The kind of search this screen last started; onSearchResults closes the progress dialog only
     * when this is still the enterprise search.
     */
    private SearchType searchType = SearchType.LOCAL_CONTACTS_SEARCH;

    private ContactTextWatcher mTextWatcher = null;

    /**
     * Set while the page is on screen; onChangeContactManager re-runs the local query only then.
     */
    boolean isPageSelected = false;

    int mTopListViewPosition = 0;

    protected VoicemailCommand mVoicemailCommand = null;

    protected AndroidSessionHost sessionHost = null;

    /**
     * Passed to every getVoicemail call as the chunk size.
     */
    protected int kVoicemailChunkSize = 100;

    private static final String[] PROJECTION = new String[] {
            "_id", // 0
            "full_name", // 1
    };

    public static final int SUMMARY_ID_COLUMN_INDEX = 0;

    public static final int SUMMARY_DISPLAY_NAME_COLUMN_INDEX = 1;

    public static final int SUMMARY_HAS_PHONE_COLUMN_INDEX = 2;

    public static final int SUMMARY_STARRED_COLUMN_INDEX = 3;

    public static final int SUMMARY_LOOKUP_KEY_COLUMN_INDEX = 4;

    public static final int SUMMARY_ID_ORGANIZATION_COLUMN_INDEX = 0;

    public static final int SUMMARY_COMPANY_NAME_COLUMN_INDEX = 1;

    public static final int SUMMARY_COMPANY_TITLE_COLUMN_INDEX = 2;

    /**
     * Sorts by full_name in ascending order using the localized collation.
     */
    private static final String SORT_ORDER = "full_name COLLATE LOCALIZED ASC";

    private static final String SELECTION = "full_name like ?";

    /**
     * Adapter type codes compared against ContactItemListAdapter.mTypeSearch.
     */
    public static int CONTACT_SEARCH = 0;

    public static int DIRECTORY_SEARCH = 1;

    private Handler mSearchTypingHandler;

    /**
     * The message id used by mSearchTypingHandler for the debounced search.
     */
    private int SEARCH_TYPING_WHAT = 1;

    private int SEARCH_TYPING_INTERVAL = GlobalSearchScreen.GLOBAL_SEARCH_TYPING_INTERVAL;

    /**
     * True from a keystroke until the debounce message fires; startQuery and startQueryDiretory do
     * nothing while it is set.
     */
    private boolean mIsTyping = false;

    /**
     * Read from the service when the screen object is created and used for name and id lookups in
     * bindView and deleteContact.
     */
    ContactManager mContactManager = RegisterService.getService().getContactManager();

    /**
     * Reference to the dialog that is shown by the screen, tracked so it can be dismissed when the page is deselected.
     */
    private AlertDialog mCallsDialog;

    /**
     * Tracks the long-press action dialog so onPageDeselected can dismiss it.
     */
    private AlertDialog mCallActiondialog;

    private ListView mContactListView;

    private ContactItemListAdapter mContactListAdapter;

    private ContactItemListAdapter mDirectoryListAdapter;

    /**
     * Set just before the add-contact activity is launched so onResume knows to check whether
     * contacts must be reloaded.
     */
    private boolean isAdding = false;

    private DirectoryDatabase mDirectoryDatabase;

    private ProgressDialog mDialogProgress;

    private DirectorySearchManager mDirSearchManager;

    private RAMPRequestTask mRequestTask;

    private boolean mIsSearchDirectory = false;

    /**
     * Only passes the class, title id and activity to the base screen; views, adapters and
     * observers are set up later in onCreate and onCreateContentView.
     */
    public AllContactsScreen(int titleId, SlidingBaseActivity context) {
        super(AllContactsScreen.class, titleId, context);
        mCallsDialog = null;
        mCallActiondialog = null;
        mDialogProgress = null;
        mDirectoryDatabase = null;
        mRequestTask = null;
    }

    /**
     * The right-hand icon from loadHeader's layout launches the system contact editor; the flag
     * set before startActivity is checked in onResume when the user returns.
     */
    @Override
    public void setContentMenu() {
        super.setHomeAction(new MenuCallBack() {

            @Override
            public void doAction() {
                onClickHome();
            }
        });
        mActionBar.setTitle(R.id.tv_primary_title);
        mActionBar.setPrimaryTitle(mTitleId);
        mActionBar.setMenuImageViewCallBack(R.id.img_right_icon, R.drawable.btn_add_icon,
                new MenuCallBack() {

                    @Override
                    public void doAction() {
                        AxLog.i("AllContactsScreen.setContentMenu.doAction(): Launching activity to add new contact.\n");
                        isAdding = true;
                        Intent addContactIntent = new Intent(Intent.ACTION_INSERT,
                                ContactsContract.Contacts.CONTENT_URI);
                        startActivity(addContactIntent);
                    }
                });
    }

    /**
     * setupListView reads mSearchDirectoryView and mCancelSearchDirectoryView, so both must be
     * inflated before this runs, as onCreateContentView does.
     */
    public void initContactContentView(View view) {
        view.setOnKeyListener(this);
        mClearTextImg = (ImageView) view.findViewById(R.id.img_clear_text);
        mClearTextImg.setOnClickListener(this);
        mSearchContactEditText = (ContactSearchEditText) view
                .findViewById(R.id.contact_search_text_view);
        mTextWatcher = new ContactTextWatcher();
        mSearchContactEditText.addTextChangedListener(mTextWatcher);
        mSearchContactEditText.setOnKeyListener(this);
        mPinnedHeaderBackgroundColor = mContext.getResources().getColor(
                R.color.pinned_header_background);
        mContactPhotoManager = ContactPhotoManager.getInstance(mContext);
        setupListView(view);
    }

    /**
     * Undoes the watcher and key listener set in initContactContentView; onDestroy calls it, and
     * it needs mSearchContactEditText to have been created.
     */
    private void deinitContactContentView() {
        mSearchContactEditText.removeTextChangedListener(mTextWatcher);
        mTextWatcher = null;
        mSearchContactEditText.setOnKeyListener(null);
    }

    /**
     * Inflates the two extra list rows first because initContactContentView puts them into the
     * MergeAdapter; both rows send their clicks to onClick.
     */
    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.all_contacts_screen, container, false);
        mSearchDirectoryView = inflater.inflate(R.layout.contact_search_directory_textview, null);
        FontTextView searchDirectoryTextView = (FontTextView) mSearchDirectoryView.findViewById(R.id.search_directory_text_view);
        searchDirectoryTextView.setOnClickListener(this);


        mCancelSearchDirectoryView = inflater.inflate(R.layout.contact_cancel_search_directory_textview, null);
        FontTextView cancelSearchDirectoryTextView = (FontTextView) mCancelSearchDirectoryView.findViewById(R.id.cancel_search_directory_text_view);
        cancelSearchDirectoryTextView.setOnClickListener(this);
        initContactContentView(mRootView);
        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // setRetainInstance(true) keeps this fragment instance, with its adapters and search
        // state, across activity recreation.
        super.onActivityCreated(savedInstanceState);
        setRetainInstance(true);
    }

    /**
     * Registers the voicemail, contact-manager and login observers only when the service already
     * has a UI engine; onDestroy checks the same references before removing them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDirSearchManager = DirectorySearchManager.getInstance();
        if (RegisterService.getService().getUIEngine() != null) {
            uiEngine = RegisterService.getService().getUIEngine();
            uiEngine.addVoiceMailObserver(this);
            uiEngine.addContactManagerObserver(this);
            mPeUIEngine = uiEngine.getPeUIEngine();
            mPeUIEngine.addLoginObserver(AllContactsScreen.this);
        }
        mDirectoryDatabase = DirectoryDatabase.getInstance(mContext);
        // The debounce target for ContactTextWatcher. When it fires, the typing flag is cleared
        // first, because startQuery does nothing while mIsTyping is true.
        mSearchTypingHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                if (msg.what == SEARCH_TYPING_WHAT) {
                    mIsTyping = false;
                    // The search-directory row is offered only when there is text to search the
                    // directory with.
                    if (mSearchContactEditText.getText().length() > 0) {
                        mergeAdapter.setActive(mSearchDirectoryView, true);
                    } else {
                        mergeAdapter.setActive(mSearchDirectoryView, false);
                    }
                    startQuery();
                }
            }
        };
        // Starts the first voicemail fetch; results come back through commandResponseSuccess or
        // commandResponseFail.
        if (RADialer.isCasInteractionAllowed()) {
            mVoicemailCommand = new VoicemailCommand();
            if (sessionHost == null) {
                sessionHost = AndroidSessionHost.getInstance();
            }
            mVoicemailCommand.getVoicemail(sessionHost, this, kVoicemailChunkSize);
        }
        mIMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        mContactPhotoManager.resume();

        // Upon returning from adding a contact, reload the contacts
        // cache if needed.
        if (isAdding) {
            AxLog.d("AllContactsScreen.onResume(): Resumed after add contact activity, checking if contacts need reloading.\n");
            isAdding = false;
            ContactManager.getInstance().reloadContactsIfNeeded();
        }
    }

    /**
     * Cancels this screen's pending search and directory-search registration so no results arrive
     * while paused, and saves the list position for the next restore.
     */
    @Override
    public void onPause() {
        super.onPause();
        mContactPhotoManager.pause();
        mDirSearchManager.removeDirectorySearch(this);
        // The directory database reference is dropped here; onItemLongClick fetches it again if it
        // is needed later.
        mDirectoryDatabase = null;
        GlobalSearchManager.getInstance().cancelSearch(this);
        saveListViewPosition();
    }

    protected void onRestart() {
        super.onResume();
        mContactListAdapter.onContentChanged();
        mDirectoryListAdapter.onContentChanged();
    }

    /**
     * Removes every observer added in onCreate; sessionHost and mVoicemailCommand are cleared so a
     * later fetch creates new ones.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        deinitContactContentView();
        mContactPhotoManager.pause();
        if (uiEngine != null) {
            uiEngine.removeVoiceMailObserver(AllContactsScreen.this);
            uiEngine.removeContactManagerObserver(this);
        }
        if (mPeUIEngine != null) {
            mPeUIEngine.removeLoginObserver(AllContactsScreen.this);
        }
        mDirectoryDatabase = null;
        sessionHost = null;
        mVoicemailCommand = null;
    }

    /**
     * Positions follow the MergeAdapter order: contact rows first, then directory rows. With 5
     * contact rows and 3 directory rows, position 6 is directory row 6 - 5 = 1. Positions past
     * both adapters, the two action rows, fall through and do nothing here.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position == 0 && mContactListAdapter.isShowNumberOfContacts()) {
            return;
        }
        int sizeContactAdapter = mContactListAdapter.getCount();
        int sizeDirectoryAdapter = mDirectoryListAdapter.getCount();
        int size = sizeContactAdapter + sizeDirectoryAdapter;
        if ((position >= 0) && (position < sizeContactAdapter)) {
            ContactEntry contact = (ContactEntry) mContactListAdapter
                    .getItem(position);
            Bundle bundle = new Bundle();
            // The contact id is narrowed to int for the bundle, so ids larger than
            // Integer.MAX_VALUE wrap.
            bundle.putInt("contactId", (int) contact.getId());
            bundle.putString("contactName", contact.getName());
            bundle.putString("contactPhoneNumber", contact.getPhone() == null ? null
                    : contact.getPhone().getPhoneNumber());
            startDetailContact(bundle, DetailContactScreen.TYPE_DETAIL_CONTACT);
        } else if ((position >= sizeContactAdapter) && (position < size)) {
                // Directory entries open the detail screen with only id and name; no phone number
                // is passed, unlike local contacts.
                DirectoryUserEntry directory = (DirectoryUserEntry) mDirectoryListAdapter
                        .getItem(position - sizeContactAdapter);
                long directoryId = Long.valueOf(directory.getUserId());
                Bundle bundle = new Bundle();
                bundle.putInt("contactId", (int) directoryId);
                bundle.putString("contactName", directory.getFullName());
                startDetailContact(bundle, DetailContactScreen.TYPE_DETAIL_DIRECTORY);
        }
    }

    /**
     * Adds the detail type to the caller's bundle and replaces the current content with a
     * DetailContactScreen under the tag "DetailContact".
     */
    public void startDetailContact(Bundle bundle, int type) {
        bundle.putInt("typeDetail", type);
        DetailContactScreen fragment = DetailContactScreen
                .initializeDetailContactScreen(bundle, -1, mContext);
        RADialer activity = mContext;
        activity.switchContentView(fragment, "DetailContact", true, true,
                false);
    }

    /**
     * The search key focuses the empty search field and shows the soft keyboard.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean isConsumed = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_SEARCH:
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    String searchString = mSearchContactEditText
                            .getText().toString();
                    if (TextUtils.isEmpty(searchString)) {
                        mSearchContactEditText.requestFocus();
                        mContext.displaySoftKeyBoard(mIMethodManager, mSearchContactEditText, true);
                    }

                    // Any key-up of the search key is consumed, even when the field already has
                    // text and nothing else happens; the key-down is not consumed.
                    isConsumed = true;
                }
                break;
            default:
                break;
        }
        return isConsumed;
    }

    /**
     * Personal calls pass the extra argument 8 both to makeCall and to the call-attempt record;
     * other calls use the one-argument forms.
     */
    private void call(String number, boolean isPersonal) {
        if (isPersonal) {
            RegisterService.getService().getUIEngine()
                    .makeCall(number, 8);
            NewRelicHelpers.recordCallAttemptFromContactListScreen(number, 8);
        } else {
            RegisterService.getService().getUIEngine()
                    .makeCall(number);
            NewRelicHelpers.recordCallAttemptFromContactListScreen(number);
        }
    }

    /**
     * Shows the number chooser for a contact or directory entry. A tap places the call and a long
     * press opens mCallUsingPopUp for the number; an empty number does neither and leaves the
     * dialog open.
     */
    private final void showDialDialog(final ArrayList<String> phoneNumbers,
            final ArrayList<String> phoneLabels, final boolean isPersonal) {
        PhoneAdapter phoneListAdapter = new PhoneAdapter(mContext, phoneNumbers, phoneLabels);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        // The list gets no click listener here; listeners are attached in onShow through the
        // dialog's own ListView, so the position passed to them indexes phoneNumbers directly.
        builder.setSingleChoiceItems(phoneListAdapter, -1, null);
        builder.setTitle(mContext.getResources().getString(R.string.contact_call_dialog_title));
        mCallsDialog = builder.create();
        mCallsDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                ListView lv = mCallsDialog.getListView();
                lv.setOnItemLongClickListener(new OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position,
                            long arg3) {
                        String number = phoneNumbers.get(position);
                        if (!number.equalsIgnoreCase("")) {
                            mCallUsingPopUp.showPopupMenu(number);
                            mCallsDialog.dismiss();
                        }
                        return true;
                    }
                });
                lv.setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                        try {
                            String number = phoneNumbers.get(position);
                            if (!number.equalsIgnoreCase("")) {
                                call(number, isPersonal);
                                mCallsDialog.dismiss();
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Failed to place call from number chooser", e);
                        }
                    }
                });
            }

        });
        // Registering with DialogManager and keeping mCallsDialog lets onPageDeselected close the
        // chooser when the user leaves the page.
        DialogManager.getInstance().addDialog(mCallsDialog);
        mCallsDialog.show();
    }

    /**
     * Starts a local contacts search for the current text unless the user is still typing. The
     * results replace the contact adapter's cursor in onSearchResults.
     */
    private void startQuery() {
        if (!mIsTyping) {
            GlobalSearchManager gsm = GlobalSearchManager.getInstance();
            String searchText = mSearchContactEditText.getText().toString();
            mContactListAdapter.setLoading(true);
            searchType = SearchType.LOCAL_CONTACTS_SEARCH;
            // Cancelling this observer's earlier search first means only the newest query reports
            // results.
            gsm.cancelSearch(this);
            gsm.search(mContext, this, SearchType.LOCAL_CONTACTS_SEARCH, searchText);

        }
    }

    /**
     * Uses the search field's window token, so it works whichever view currently has focus in that
     * window.
     */
    private void hideSoftKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) mContext
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(mSearchContactEditText.getWindowToken(), 0);
    }

    /**
     * For example, if item 12 is first and its top is 30 px above the list edge, restoring selects
     * 12 with offset -30. When the list has no children, the previous offset is kept.
     */
    private void saveListViewPosition() {
        mFirstVisible = mContactListView.getFirstVisiblePosition();
        mChildViewFirst = mContactListView.getChildAt(0);
        if (mChildViewFirst != null) {
            mTopListViewPosition = mChildViewFirst.getTop();
        }
    }

    private void restoreListViewPosition() {
        mContactListView.setSelectionFromTop(mFirstVisible, mTopListViewPosition);
    }

    /**
     * Builds the merged list: contacts first, then directory entries, then the search-directory
     * row and the cancel row, both inactive at first. That order is what onItemClick and
     * onItemLongClick rely on when they split positions.
     */
    private void setupListView(View mainView) {
        mContactListView = (ListView) mainView.findViewById(R.id.contact_list_view);
        mContactListView.setOnCreateContextMenuListener(this);
        mContactListView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets the list handle the touch as usual after the keyboard is
                // hidden.
                hideSoftKeyboard();
                return false;
            }
        });
        mergeAdapter = new MergeAdapter();
        mContactListAdapter = null;
        mContactListAdapter = new ContactItemListAdapter(mContext);
        mContactListAdapter.setShowNumberOfContacts(false);

        mDirectoryListAdapter = null;
        mDirectoryListAdapter = new ContactItemListAdapter(mContext, DIRECTORY_SEARCH);
        mDirectoryListAdapter.setShowNumberOfContacts(false);

        mContactListView.setOnItemLongClickListener(this);
        mContactListView.setOnItemClickListener(this);
        // The list does not save its own state; position is handled by saveListViewPosition and
        // restoreListViewPosition instead.
        mContactListView.setSaveEnabled(false);
        mContactListView.setOnScrollListener(new OnScrollListener() {

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                if (view instanceof PinnedHeaderListView) {
                    ((PinnedHeaderListView) view).configureHeaderView(firstVisibleItem);
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Photo loading is paused during a fling and resumed in any other scroll state.
                if (scrollState == OnScrollListener.SCROLL_STATE_FLING) {
                    mContactPhotoManager.pause();
                } else {
                    mContactPhotoManager.resume();
                }
            }
        });
        mergeAdapter.addAdapter(mContactListAdapter);
        mergeAdapter.addAdapter(mDirectoryListAdapter);
        mergeAdapter.addView(mSearchDirectoryView);
        mergeAdapter.setActive(mSearchDirectoryView, false);
        mergeAdapter.addView(mCancelSearchDirectoryView);
        mergeAdapter.setActive(mCancelSearchDirectoryView, false);
        mContactListView.setAdapter(mergeAdapter);
    }

    /**
     * Marks a contact as personal in the contacts provider. For example, if no dual.persona row
     * exists for contact 42, the update changes 0 rows and a new row with DATA1 = 1 is inserted
     * under 42's first raw contact. Any exception is caught and only its message is logged.
     */
    private void addContactAsPersonal(String contactId) {
        try {
            ContentResolver contentResolver = mContext.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(ContactsContract.Data.DATA1, 1);
            // See if an update needed to be performed first.
            int count = contentResolver.update(Data.CONTENT_URI,
                    values,
                    "contact_id=? AND mimetype= 'vnd.android.cursor.item/dual.persona'",
                    new String[] {
                        contactId
                    });
            if (count == 0) {
                // Need to insert a new record.
                String rawContactId = getRawContactId(contactId);
                values.put(Data.RAW_CONTACT_ID, rawContactId);
                values.put(Data.MIMETYPE, "vnd.android.cursor.item/dual.persona");
                contentResolver.insert(Data.CONTENT_URI, values);
            }
        } catch (Exception e) {
            if (e.getMessage() != null) {
                Log.d(TAG, e.getMessage());
            }
        }
    }

    /**
     * Sets DATA1 to 0 on the existing dual.persona row; when there is none, nothing is inserted.
     */
    private void removeContactFromPersonal(String contactId) {
        try {
            ContentResolver contentResolver = mContext.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(ContactsContract.Data.DATA1, 0);
            contentResolver.update(
                    Data.CONTENT_URI,
                    values,
                    "contact_id=? AND mimetype= 'vnd.android.cursor.item/dual.persona'",
                    new String[] {
                        contactId
                    });
        } catch (Exception e) {
            if (e.getMessage() != null) {
                Log.d(TAG, e.getMessage());
            }
        }
    }

    /**
     * Returns true only when the first matching dual.persona row holds 1; no row, a null cursor or
     * any other value gives false. The cursor is closed in the finally block even when the method
     * returns from inside it.
     */
    public static boolean isPersonal(String contactId) {
        String selection = "contact_id = ? AND mimetype= 'vnd.android.cursor.item/dual.persona'";
        Cursor cursor = RegisterService.getService().getContentResolver().query(
                Data.CONTENT_URI,
                new String[] {
                    Data.DATA1
                }, selection, new String[] {
                    contactId
                }, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int isEnable = cursor.getInt(0);
                    return isEnable == 1;
                }
            } finally {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Removes the contact from the app's own favorites database, keyed by the id as a string, and
     * closes that database after the single call.
     */
    private void removeContactFromFavorites(long contactID) {
        AxLog.i("AllContactScreen.removeContactFromFavorites(): contactID=%d\n", contactID);
        FavoriteDatabase favDb = FavoriteDatabase.getInstance();
        favDb.removeFavorite(String.valueOf(contactID));
        favDb.closeDatabase();
    }

    private void addContactToFavorites(Uri selectedUri) {
        updateContactStarState(selectedUri, true);
    }

    private void removeContactFromFavorites(Uri selectedUri) {
        updateContactStarState(selectedUri, false);
    }

    /**
     * Writes the STARRED column of the given contact URI: 1 to star, 0 to unstar.
     */
    private void updateContactStarState(Uri selectedUri, boolean isStarred) {
        final ContentValues values = new ContentValues(1);
        values.put(Contacts.STARRED, isStarred ? 1 : 0);
        mContext.getContentResolver().update(selectedUri, values, null, null);
    }

    /**
     * Returns the first raw contact id for the contact; when none is found, the contact id passed
     * in is returned unchanged.
     */
    private String getRawContactId(String contactId) {
        String rawContactId = contactId;
        String selection = "contact_id = ?";
        Cursor cursor = mContext.getContentResolver().query(RawContacts.CONTENT_URI, new String[] {
            RawContacts._ID
        }, selection, new String[] {
            contactId
        }, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                rawContactId = cursor.getString(0);
            }
            cursor.close();
        }
        return rawContactId;
    }

    /**
     * Returns null for a null or empty number without querying. Otherwise the number is
     * URI-encoded onto the PhoneLookup filter URI and the id of the first match is returned, or
     * null when nothing matches.
     */
    public static String getContactIdByPhoneNumber(String number) {
        String contactId = null;
        if (number != null && !number.equals("")) {
            String[] projection = new String[] {
                PhoneLookup._ID
            };
            Cursor cursor = RegisterService.getService().getContentResolver()
                    .query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
                            projection, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    contactId = cursor.getString(0);
                }
                cursor.close();
            }
        }
        return contactId;
    }

    @Override
    public void onScreenSlidingCompleted() {

    }

    /**
     * Starts an enterprise directory search for the current text unless the user is still typing,
     * and hides the keyboard.
     */
    private void startQueryDiretory() {
        if (!mIsTyping) {
            if (mDirectoryDatabase != null) {
                // Stored directory entries are cleared before each new directory search.
                mDirectoryDatabase.deleteAll();
            } else {
                AxUtils.axLog(1, 6, "mDirectoryDatabase null\n");
            }
            GlobalSearchManager gsm = GlobalSearchManager.getInstance();
            String searchText = mSearchContactEditText.getText().toString();
            searchType = SearchType.ENTERPRISE_CONTACTS_SEARCH;
            gsm.cancelSearch(this);
            gsm.search(mContext, this, SearchType.ENTERPRISE_CONTACTS_SEARCH, searchText);
            hideSoftKeyboard();
        }
    }

    /**
     * Handles the clear icon and the two directory rows; the two rows swap their active state so
     * only one of them is offered at a time.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_clear_text:
                if (mSearchContactEditText.getText().length() > 0) {
                    mSearchContactEditText.setText("");
                }
                break;
            // Cancelling brings back the search-directory row and stops this screen's pending
            // search.
            case R.id.cancel_search_directory_text_view:
                mergeAdapter.setActive(mSearchDirectoryView, true);
                mergeAdapter.setActive(mCancelSearchDirectoryView, false);
                GlobalSearchManager gsm = GlobalSearchManager.getInstance();
                gsm.cancelSearch(this);
                break;
            // The progress dialog is shown only when there is text, and onSearchResults removes it
            // when the enterprise results arrive.
            case R.id.search_directory_text_view:
                mDirSearchManager.notifyResetDirectorySearch();
                mergeAdapter.setActive(mSearchDirectoryView, false);
                mergeAdapter.setActive(mCancelSearchDirectoryView, true);
                String text = mSearchContactEditText.getText().toString();
                if (!TextUtils.isEmpty(text)) {
                    if (!mIsSearchDirectory) {
                        mIsSearchDirectory = true;
                    } else {
                        mIsSearchDirectory = false;

                    }
                    DialogFragmentWrapper.showDialog(getFragmentManager(), this, DIALOG_PROGRESS);
                    NewRelicHelpers.recordSearchEnterpriseDirectoryAttempt(text);
                    startQueryDiretory();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds a DirectoryUserQueryRequest with request type 7 and the current search text, stores
     * it in a new RAMPRequestTask, and runs it with that single request.
     */
    private void RequestDirectory(String query_str) {
        DirectoryUserQueryRequest request = new DirectoryUserQueryRequest();
        if (request != null) {
            mRequestTask = new RAMPRequestTask(this);
            if (mRequestTask != null) {
                request.setRequestType(7);
                request.setQueryString(mSearchContactEditText.getText().toString());
                mRequestTask.setRequest(request);
                RAMPRequestTask task = mRequestTask;
                RAMRRequest[] requests = new RAMRRequest[1];
                requests[0] = request;
                // An AsyncTask is started through AsyncTaskInstrumentation.execute; any other task
                // type is run with its own execute.
                if (!(task instanceof AsyncTask)) {
                    task.execute(requests);
                } else {
                    AsyncTaskInstrumentation.execute((AsyncTask) task, requests);
                }
            }
        }
    }

    /**
     * Creates the dialog for an id passed to DialogFragmentWrapper.showDialog; an unknown id
     * returns null.
     */
    @Override
    public Dialog onCreateDialog(int id) {
        AlertDialog dialog = null;
        switch (id) {
            case DIALOG_PROGRESS:
                // A progress dialog still showing is removed before a new one is created, so at
                // most one is referenced by mDialogProgress.
                if (mDialogProgress != null && mDialogProgress.isShowing()) {
                    removeDialogProgress();
                }
                mDialogProgress = new ProgressDialog(mContext);
                if (mDialogProgress != null) {
                    mDialogProgress.setTitle(R.string.loading);
                    mDialogProgress.setMessage(getString(R.string.alert_dialog_please_wait));
                    mDialogProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                }
                dialog = mDialogProgress;
                break;

            // Confirming the cancel question cancels and drops the running request task.
            case DIALOG_CANCALLED_QUERY:
                dialog = new AlertDialog.Builder(mContext).setIcon(
                        R.drawable.alert_dialog_icon)
                        .setTitle(R.string.alert_directory_user_query_dialog_cancel_confirm)
                        .setPositiveButton(R.string.alert_dialog_cancel_ok,
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        destroyTask();
                                    }
                                }).create();
                break;

            // Needs errorDirectorySearch to be set before this dialog is shown; an empty or
            // missing reason falls back to the generic server-failure text.
            case DIALOG_FAILED_QUERY:
                String message = errorDirectorySearch.mErrorReason;
                if (message == null || message.equals("")) {
                    message = getString(R.string.alert_directory_user_query_dialog_server_failure);
                }
                dialog = new AlertDialog.Builder(mContext).setMessage(message)
                        .setPositiveButton(R.string.alert_dialog_cancel_ok,
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int whichButton) {

                                        destroyTask();
                                    }
                                }).create();
                break;

            case DIALOG_NARROW_SEARCH:
                dialog = new AlertDialog.Builder(mContext).setIcon(
                        R.drawable.alert_dialog_icon)
                        .setTitle(R.string.alert_directory_user_query_dialog_narrow_confirm)
                        .setMessage(R.string.directory_narrow_search_message)
                        .setPositiveButton(R.string.alert_dialog_cancel_ok, null).create();
                break;

            // A horizontal, non-cancelable progress dialog with an empty message; it also uses
            // mDialogProgress.
            case DIALOG_ADDING_TO_CONTACTS_PROGRESS:
                mDialogProgress = new ProgressDialog(mContext);
                if (mDialogProgress != null) {
                    mDialogProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    mDialogProgress.setCancelable(false);
                    mDialogProgress.setMessage("");
                }
                dialog = mDialogProgress;
                break;
        }
        return dialog;
    }

    /**
     * Saves the entries returned by the last request into the directory database; each missing
     * piece — task, request, list or database — is logged and nothing is saved.
     */
    public void queryRequestSuccess() {
        if (mRequestTask != null) {
            DirectoryUserQueryRequest request = (DirectoryUserQueryRequest) mRequestTask.getRequest();
            if (request != null) {
                List<DirectoryUserEntry> list = request
                        .getListUserEntries();
                if (list != null) {
                    if (mDirectoryDatabase != null) {
                        mDirectoryDatabase.save(list);
                    } else {
                        AxUtils.axLog(1, 6, "mDirectoryDatabase null\n");
                    }
                } else {
                    AxUtils.axLog(1, 6, "list null\n");
                }
            } else {
                AxUtils.axLog(1, 6, "request null\n");
            }
        } else {
            AxUtils.axLog(1, 6, "mRequestTask null\n");
        }
    }

    /**
     * Re-runs the enterprise search for the current text through the five-argument search call
     * that passes true, and hides the keyboard.
     */
    private void updateDirectoryListView(boolean refresh) {
        GlobalSearchManager gsm = GlobalSearchManager.getInstance();
        searchType = SearchType.ENTERPRISE_CONTACTS_SEARCH;
        String searchText = mSearchContactEditText.getText().toString();
        gsm.search(mContext, this, SearchType.ENTERPRISE_CONTACTS_SEARCH, searchText,
                true);
        hideSoftKeyboard();
    }

    /**
     * Cancels the task with true and clears the reference, after which queryRequestSuccess logs a
     * missing task instead of reading a request.
     */
    public void destroyTask() {
        if (mRequestTask != null) {
            mRequestTask.cancel(true);
            mRequestTask = null;
        }
    }

    /**
     * Receives every local and enterprise search result. A result set given to an adapter is not
     * closed here; any result set that is ignored, including every one that arrives while the
     * activity is finishing, is closed at the end.
     */
    @Override
    public void onSearchResults(SearchType type, SearchResultSet<?> results, SearchError error) {
        boolean needToCloseResults = true;
        AxLog.d("AllContactsScreen.onSearchResults(): type=%s results.count=%d error=%s\n", type.toString(),
                (results != null) ? results.getCount() : 0,
                (error != null) ? error.toString()
                        : "null");
        // A missing or finishing activity means no view is touched, because the adapters' views
        // may be gone.
        boolean isFinishing = (mContext == null) || (mContext.isFinishing());
        if (!isFinishing) {
            if (type == SearchType.LOCAL_CONTACTS_SEARCH) {
                needToCloseResults = false;
                mContactListAdapter.changeCursor(results);
                afterSearchDone(type);
            } else if (type == SearchType.ENTERPRISE_CONTACTS_SEARCH) {
                needToCloseResults = false;
                mDirectoryListAdapter.changeCursor(results);
                // Registering with DirectorySearchManager lets a directory-search reset reach
                // resetToDirectorySearch later.
                mDirSearchManager.addDirectorySearch(this);
                afterSearchDone(type);
                int errorCode = error.mErrorCode;
                errorDirectorySearch = error;
                // The enterprise branch reads error.mErrorCode, so enterprise results must come
                // with an error object. Code 0 shows nothing, code 6 shows the narrow-search
                // dialog, and any other code shows the failure dialog built from
                // errorDirectorySearch.
                if (errorCode != 0 && errorCode != 6) {
                    DialogFragmentWrapper.showDialog(getFragmentManager(), this,
                            DIALOG_FAILED_QUERY);
                } else if (errorCode == 6) {
                    DialogFragmentWrapper.showDialog(getFragmentManager(), this,
                            DIALOG_NARROW_SEARCH);
                }
                // Checks the screen's own searchType rather than the result type, so if a local
                // query has started since, the progress dialog is left as it is.
                if (searchType == SearchType.ENTERPRISE_CONTACTS_SEARCH) {
                    removeDialogProgress();
                }
            } else {
                AxLog.w("AllContactsScreen.onSearchResults(): Owning activity is either detached or finishing. Ignoring search results.\n");
            }
            // Notifying the MergeAdapter covers both adapters and the action rows; the position
            // saved before the query is then restored.
            mergeAdapter.notifyDataSetChanged();
            restoreListViewPosition();
        }

        // Result sets handed to an adapter are owned by it as its
        // backing cursor; any other result set is released here.
        if (needToCloseResults && (results != null)) {
            results.close();
        }
    }

    /**
     * After directory results the search-directory row is hidden; after local results it is shown
     * only when the field has text. The cancel row is hidden in both cases.
     */
    private void afterSearchDone(SearchType type) {
        if (type == SearchType.ENTERPRISE_CONTACTS_SEARCH) {
            mergeAdapter.setActive(mSearchDirectoryView, false);
        } else {

            String text = mSearchContactEditText.getText().toString();
            mergeAdapter.setActive(mSearchDirectoryView, (text.length() > 0));
        }
        mergeAdapter.setActive(mCancelSearchDirectoryView, false);
    }

    @Override
    public void onLoginEvent(final int type) {

    }

    /**
     * Photo loading is resumed before the delayed refresh so voicemail indicators can be redrawn.
     */
    @Override
    public void onChangeVoiceMail(int unheardVmCount) {
        mContactPhotoManager.resume();
        updateVoiceMailUI();
    }

    /**
     * Removes the dialog fragment by id and drops the reference so onCreateDialog does not try to
     * remove it again.
     */
    private void removeDialogProgress() {
        DialogFragmentWrapper.removeDialog(getFragmentManager(), DIALOG_PROGRESS);
        mDialogProgress = null;
    }

    /**
     * After 1000 ms a new voicemail command is sent and the list views are invalidated so rows
     * redraw with the current indicators. The Handler is created on the calling thread, and
     * onChangeContactManager calls this from the UI thread.
     */
    private void updateVoiceMailUI() {
        if (RADialer.isCasInteractionAllowed()) {
            // Voicemail is fetched again after a short delay.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    mVoicemailCommand = new VoicemailCommand();
                    if (sessionHost == null) {
                        sessionHost = AndroidSessionHost.getInstance();
                    }
                    mVoicemailCommand.getVoicemail(sessionHost, AllContactsScreen.this,
                            kVoicemailChunkSize);
                    mContactListView.invalidateViews();
                }
            }, 1000);
        }
    }

    /**
     * Moves the work onto the UI thread because it touches adapters and views. Reason code 1 also
     * refreshes voicemail, re-runs the local query when the page is showing, and refreshes the
     * photo cache; every code notifies both adapters.
     */
    @Override
    public void onChangeContactManager(final int reasonCode) {
        AxLog.d("AllContactsScreen.onChangeContactManager(): reasonCode=%s(%d)\n",
                ContactManager.reasonCode_str(reasonCode), reasonCode);
        final int code = reasonCode;
        RADialer.getContext().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (code == 1) {
                    updateVoiceMailUI();
                    if (isPageSelected) {
                        startQuery();
                    }
                    mContactPhotoManager.refreshCache();
                }
                mContactListAdapter.notifyDataSetChanged();
                mDirectoryListAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Called through DirectorySearchManager: unregisters this screen, brings the search-directory
     * row back when there is text, switches the search type back to local and clears the directory
     * rows.
     */
    @Override
    public void resetToDirectorySearch() {
        mDirSearchManager.removeDirectorySearch(this);
        if (mDirectoryListAdapter != null) {
            String text = mSearchContactEditText.getText().toString();
            if (text.length() > 0) {
                mergeAdapter.setActive(mSearchDirectoryView, true);
            } else {
                mergeAdapter.setActive(mSearchDirectoryView, false);
            }
            searchType = SearchType.LOCAL_CONTACTS_SEARCH;
            mDirectoryListAdapter.changeCursor(null);
        }
    }

    /**
     * Closes every dialog and the popup this page opened so none stays over another page;
     * mCallUsingPopUp is created again in onPageSelected.
     */
    @Override
    public void onPageDeselected() {
        if (mCallActiondialog != null) {
            mCallActiondialog.dismiss();
            mCallActiondialog = null;
        }
        if (mCallsDialog != null) {
            mCallsDialog.dismiss();
            mCallsDialog = null;
        }
        if (mCallUsingPopUp != null) {
            mCallUsingPopUp.dismiss();
            mCallUsingPopUp = null;
        }
        super.onPageDeselected();
        isPageSelected = false;
    }

    /**
     * The local query is started 300 ms later from a main-thread Handler; the popup must exist
     * before any number chooser can open it.
     */
    @Override
    public void onPageSelected() {
        super.onPageSelected();
        if (mCallUsingPopUp == null) {
            mCallUsingPopUp = new CallUsingPopUp(mContext, null);
        }
        isPageSelected = true;
        // The query is started after a short delay while the page slides in.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                startQuery();
            }
        }, 300);
    }

    /**
     * Always returns true so a long press never also fires onItemClick. Positions split between
     * the adapters the same way as in onItemClick.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
        if (position == 0 && mContactListAdapter.isShowNumberOfContacts()) {
            return true;
        }
        int sizeContactAdapter = mContactListAdapter.getCount();
        int sizeDirectoryAdapter = mDirectoryListAdapter.getCount();
        int size = sizeContactAdapter + sizeDirectoryAdapter;
        if ((position >= 0) && (position < sizeContactAdapter)) {
            ContactEntry contact = (ContactEntry) mContactListAdapter
                    .getItem(position);
            if (contact != null) {
                createContactActionDialog(contact, DetailContactScreen.TYPE_DETAIL_CONTACT);
            }
        } else if ((position >= sizeContactAdapter) && (position < size)) {
            DirectoryUserEntry entry = (DirectoryUserEntry) mDirectoryListAdapter
                    .getItem(position - sizeContactAdapter);
            if (entry != null) {
                // The id goes through String.valueOf and Long.valueOf whatever type getUserId
                // returns.
                Long id = Long.valueOf(String.valueOf(entry.getUserId()));
                if (mDirectoryDatabase == null) {
                    mDirectoryDatabase = DirectoryDatabase.getInstance(mContext);
                }
                // The action dialog uses the entry read back from the directory database by id,
                // not the list row object; the database is opened again if onPause cleared it.
                DirectoryUserEntry directory = mDirectoryDatabase.getDirectoryUserEntryById(id);
                createDirectoryActionDialog(directory, DetailContactScreen.TYPE_DETAIL_DIRECTORY);
            }
        }
        return true;
    }

    /**
     * Collects the contact's numbers and shows the chooser, or a "no phone number" dialog when
     * there are none.
     */
    public void createCallsDialog(String contactId, boolean hasPhoneNumber) {
        ArrayList<String> phoneNumbers = new ArrayList<String>();
        ArrayList<String> phoneLabels = new ArrayList<String>();
        getPhoneNumbersAndLabels(hasPhoneNumber, contactId, phoneNumbers, phoneLabels);
        if (phoneNumbers.size() > 0) {
            boolean isPersonal;
            // Private mode in the configuration applies to every call;
            // otherwise the contact's personal flag decides.
            if (configMgr.getIntValue(configMgr.RAConfigGroupCallControl,
                    configParams.RA_S_PRIVATE_MODE) == 1) {
                isPersonal = true;
            } else {
                isPersonal = isPersonal(contactId);
            }
            showDialDialog(phoneNumbers, phoneLabels, isPersonal);
        } else {
            // The empty-case dialog is also stored in mCallsDialog, so onPageDeselected closes it
            // too.
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(mContext);
            builder.setTitle(mContext.getResources().getString(R.string.contact_call_dialog_title));
            builder.setMessage((R.string.contact_no_phone_number));
            mCallsDialog = builder.create();
            DialogManager.getInstance().addDialog(mCallsDialog);
            mCallsDialog.show();
        }
    }

    /**
     * Fills both lists in cursor order, one number and one label per phone row, keeping them
     * parallel for PhoneAdapter; nothing is added when hasPhoneNumber is false.
     */
    private void getPhoneNumbersAndLabels(boolean hasPhoneNumber, String contactId,
            ArrayList<String> phoneNumbers, ArrayList<String> phoneLabels) {
        ContentResolver cr = mContext.getContentResolver();
        if (hasPhoneNumber) {
            String selection = "contact_id = ?";
            Cursor cur = cr.query(Phone.CONTENT_URI, null, selection, new String[] {
                contactId
            }, null);
            while (cur.moveToNext()) {
                String tmpStr = cur.getString(cur.getColumnIndex(Phone.NUMBER));
                phoneNumbers.add(tmpStr);
                // The type is read as a string and parsed, so a non-numeric TYPE value throws
                // NumberFormatException. Phone.getTypeLabel uses the LABEL column text for custom
                // types and the standard name for the others.
                int phoneType = Integer.parseInt(cur.getString(cur.getColumnIndex(Phone.TYPE)));
                String phoneTypeLabel = cur.getString(cur.getColumnIndex(Phone.LABEL));
                tmpStr = Phone.getTypeLabel(mContext.getResources(),
                        phoneType, phoneTypeLabel).toString();
                phoneLabels.add(tmpStr);
            }
            cur.close();
        }
    }

    /**
     * The items come from R.array.contact_dialog_item, and the switch relies on their order: index
     * 0 deletes the contact and index 1 opens the number chooser.
     */
    private void createContactActionDialog(final ContactEntry contact, final int isType) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(contact.getName());
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setItems(R.array.contact_dialog_item, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        deleteContact(mContext, String.valueOf(contact.getId()));
                        dialog.dismiss();
                        break;
                    case 1:
                        if (isType == DetailContactScreen.TYPE_DETAIL_CONTACT) {
                            boolean hasCallNumber = true;
                            if (contact.getPhone() != null) {
                                hasCallNumber = true;
                            }
                            createCallsDialog(String.valueOf(contact.getId()), hasCallNumber);
                            dialog.dismiss();
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        mCallActiondialog = builder.create();
        DialogManager.getInstance().addDialog(mCallActiondialog);
        mCallActiondialog.show();
    }

    /**
     * Directory entries offer only the item at index 0 of R.array.directory_dialog_item, which
     * opens the number chooser.
     */
    private void createDirectoryActionDialog(final DirectoryUserEntry contact, final int isType) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(contact.getFullName());
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setItems(R.array.directory_dialog_item, new DialogInterface.OnClickListener()
            {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        createCallsDirectoryDialog(contact, isType);
                        dialog.dismiss();
                        break;
                    default:
                        break;
                }
            }
        });
        mCallActiondialog = builder.create();
        DialogManager.getInstance().addDialog(mCallActiondialog);
        mCallActiondialog.show();
    }

    /**
     * Directory numbers are always dialed as non-personal; with no numbers, an untracked dialog is
     * shown and registered only with DialogManager.
     */
    public void createCallsDirectoryDialog(DirectoryUserEntry contact, int type) {
        ArrayList<String> phoneNumbers = new ArrayList<String>();
        ArrayList<String> phoneLabels = new ArrayList<String>();
        getPhoneNumbersAndLabelsDirectory(contact, phoneNumbers, phoneLabels);
        if (phoneNumbers.size() != 0) {
            showDialDialog(phoneNumbers, phoneLabels, false);
        } else {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(mContext);
            builder.setTitle(mContext.getResources().getString(R.string.contact_call_dialog_title));
            builder.setMessage((R.string.contact_no_phone_number));
            Dialog dialog = builder.create();
            DialogManager.getInstance().addDialog(dialog);
            dialog.show();
        }
    }

    /**
     * Adds numbers in a fixed order — cell, directory, enterprise, home — skipping empty ones. An
     * entry with only cell and home numbers yields two rows: index 0 cell and index 1 home, each
     * with its label from getPhoneLabel.
     */
    private void getPhoneNumbersAndLabelsDirectory(DirectoryUserEntry contact,
            ArrayList<String> phoneNumbers,
            ArrayList<String> phoneLabels) {
        String label;
        if (!TextUtils.isEmpty(contact.getCellNum())) {
            phoneNumbers.add(contact.getCellNum());
            label = contact.getPhoneLabel(mContext, contact.getCellNum());
            phoneLabels.add(label);
        }
        if (!TextUtils.isEmpty(contact.getDirNum())) {
            phoneNumbers.add(contact.getDirNum());
            label = contact.getPhoneLabel(mContext, contact.getDirNum());
            phoneLabels.add(label);
        }
        if (!TextUtils.isEmpty(contact.getEnterpriseNum())) {
            phoneNumbers.add(contact.getEnterpriseNum());
            label = contact.getPhoneLabel(mContext, contact.getEnterpriseNum());
            phoneLabels.add(label);
        }
        if (!TextUtils.isEmpty(contact.getHomeNum())) {
            phoneNumbers.add(contact.getHomeNum());
            label = contact.getPhoneLabel(mContext, contact.getHomeNum());
            phoneLabels.add(label);
        }
    }

    /**
     * Deletes one contact from the provider and, on success, cleans up the app's own records and
     * refreshes the list.
     */
    public void deleteContact(Context context, String id) {
        boolean success = false;
        // A non-numeric id throws here, before the ignore flag is set, so ContactManager is left
        // untouched.
        long contactId = Long.parseLong(id);

        // The item is looked up before deleting, while it still exists, so its display name can be
        // passed on afterwards.
        ContactItem contactItem = mContactManager.findContactByContactId(contactId);
        AxLog.i("AllContactsScreen.deleteContact(): Deleting contact. contactId=%d contactItem=%s\n",
                contactId, contactItem);

        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);

        ops.add(ContentProviderOperation.newDelete(uri).build());
        ContactManager cm = ContactManager.getInstance();

        //
        // Tell the contact manager to ignore contact changes
        // until the end of this method.
        //
        cm.setIgnoreContactChanges(true);
        try {
            // The batch holds a single delete of the contact URI; every exception is caught, so
            // the ignore flag below is always reset.
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);

            success = true;

            //
            // Notify listeners that the contact has been deleted.
            //
            if (contactItem != null) {
                cm.onContactDeleted(contactId, contactItem.getDisplayName());
            }
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to delete contact " + contactId, e);
        } catch (OperationApplicationException e) {
            Log.e(TAG, "Failed to delete contact " + contactId, e);
        } catch (Exception e) {
            Log.e(TAG, "Failed to delete contact " + contactId, e);
        }

        //
        // Stop ignoring contact changes now, whether the delete was
        // successful or not.
        //
        cm.setIgnoreContactChanges(false);

        // startQuery is skipped while mIsTyping is true; otherwise its results reach
        // onSearchResults, which restores the position just saved.
        if (success) {
            //
            // Remove from our favorites database.
            //
            removeContactFromFavorites(contactId);

            //
            // Remove from contact_manager_db
            //
            if (contactItem != null) {
                mContactManager.deleteSelfLocalContact(contactItem);
            }

            //
            // Refresh notification area to update DND
            //
            IconBar.refreshDnD();

            //
            // Save the position in the contact list and
            // launch the query to refresh the searches;
            // the position is restored with the results.
            //
            saveListViewPosition();
            startQuery();
        }
    }

    /**
     * Only command code 3 is handled: with status 0, the vmRecords vector is passed to
     * ContactManager.updateCMChangeVM.
     */
    @Override
    public void commandResponseSuccess(CASResult response) {
        if (response != null) {
            // Both fields are unboxed from Integer, so a response missing either key throws
            // NullPointerException.
            int cmd = (Integer) response.get("cmd");
            int cmdStatus = (Integer) response.get("cmdStatus");
            switch (cmd) {
                case 3:
                    if (cmdStatus == 0) {
                        Vector hRecords = (Vector) response.get("vmRecords");
                        ContactManager cntMgr = RegisterService.getService().getContactManager();
                        cntMgr.updateCMChangeVM(hRecords);
                    } else {
                        // Failure
                        mContext.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    }
            }
        }
    }

    @Override
    public void commandResponseFail(CASException cx) {

    }
}
