/*
 * Queries the Android contacts provider for contacts whose display name matches a search string,
 * either through static helpers or asynchronously through doSearch, which cancels the previous
 * ContactQueryTask and starts a new one. Results come back as a ContactSearchResultSet wrapping
 * the provider cursor. Its populateObject turns the current row into a ContactEntry by column
 * position, so the projection chosen by Android release must keep the order it expects. Helper
 * queries on the Data table can add the personal flag and organization details to an entry, and
 * PhoneEntry holds one number with its type and label for display and comparison.
 */
package com.belneza.RADialer.search.service;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils;

import com.belneza.RADialer.R;
import com.belneza.RADialer.contact.util.PhoneNumberUtils;
import com.belneza.RADialer.search.SearchResultObserver;
import com.belneza.RADialer.search.SearchResultSet;
import com.belneza.RADialer.search.SearchTask;
import com.belneza.RADialer.search.SearchableService;

public final class ContactSearchManager implements SearchableService {
    public static final int PERSONAL_DISABLE = 0;
    public static final int PERSONAL_ENABLE = 1;
    /**
     * Column read by checkPersonal from Data rows with PERSONAL_CONTACT_MIME_TYPE; a non-zero
     * value there marks the contact as personal.
     */
    public static final String IS_PERSONAL_CONTACT = ContactsContract.CommonDataKinds.SipAddress.DATA;

    public static final String PERSONAL_CONTACT_MIME_TYPE = "vnd.android.cursor.item/"
            + "dual.persona";

    private static ContactSearchManager theInstance;

    private static final String[] DATA_PROJECTION = new String[] {
        // 0
        Phone._ID,
        // 1
        Phone.DISPLAY_NAME,
        // 2
        Phone.STARRED,
        // 3
        Phone.LOOKUP_KEY,
        // 4
        Phone.CONTACT_ID,
        // 5
        ContactsContract.Data.MIMETYPE,
        // 6
        Phone.NUMBER,
        // 7
        "data4",
        // 8
        ContactsContract.Contacts.PHOTO_ID,
        // 9
        ContactsContract.Contacts.PHOTO_URI };

    private static final String[] CONTACTS_PROJECTION = new String[] {
        // 0
        Contacts._ID,
        // 1
        Contacts.DISPLAY_NAME,
        // 2
        Contacts.STARRED,
        // 3
        Contacts.LOOKUP_KEY,
        // 4
        Phone.NUMBER,
        // 5
        "data4",
        // 6
        "personal",
        // 7
        ContactsContract.Contacts.PHOTO_ID,
        // 8
        ContactsContract.Contacts.PHOTO_URI };

    /**
     * Used on 2.2 and 2.3 releases, which lack the PHOTO_URI column; its five positions must match
     * the first five of CONTACTS_PROJECTION_API_11 because populateObject reads both by index.
     */
    public static final String[] CONTACTS_PROJECTION_API_5 = new String[] {
            // 0
            Contacts._ID,
            // 1
            Contacts.DISPLAY_NAME,
            // 2
            Contacts.STARRED,
            // 3
            Contacts.LOOKUP_KEY,
            // 4
            ContactsContract.Contacts.PHOTO_ID
    };

    /**
     * Six columns; populateObject compares the cursor's column count with this length to decide
     * whether a photo URI column is present.
     */
    public static final String[] CONTACTS_PROJECTION_API_11 = new String[] {
            // 0
            Contacts._ID,
            // 1
            Contacts.DISPLAY_NAME,
            // 2
            Contacts.STARRED,
            // 3
            Contacts.LOOKUP_KEY,
            // 4
            ContactsContract.Contacts.PHOTO_ID,
            // 5
            ContactsContract.Contacts.PHOTO_URI
    };

    /**
     * Read by position in retrieveContactOrganization: company at 0, title at 1.
     */
    private static final String[] ORGANIZATION_PROJECTION = new String[] {
        // 0
        Organization.COMPANY,
        // 1
        Organization.TITLE
    };

    /**
     * Guarded by the monitor in doSearch; holds the only task that may still deliver a result.
     */
    private ContactQueryTask mQueryTask;

    public static ContactSearchManager getInstance() {
        if (theInstance == null) {
            theInstance = new ContactSearchManager();
        }
        return theInstance;
    }

    private ContactSearchManager() {
    }

    /**
     * Returns null when searchText is null or the query throws; otherwise it wraps the cursor in a
     * result set. An empty string selects every contact, while "an" becomes the argument "%an%"
     * and matches any name containing it, sorted by display name with localized collation.
     */
    public static ContactSearchResultSet doContactSearch(String searchText, Context context) {
        Cursor cursor = null;

        // We default to the newer contacts projection - we have to do a version check for Android
        // v2.2 or v2.3 and fall back to the older projection if we have to.
        String[] queryProjecttion;

        // Because the release string is matched by prefix, "2.2.1" and "2.3.7" both take the older
        // projection; every other release gets the one with PHOTO_URI.
        String version = android.os.Build.VERSION.RELEASE;
        if (version.startsWith("2.2") || version.startsWith("2.3")) {
            queryProjecttion = CONTACTS_PROJECTION_API_5;
        } else {
            queryProjecttion = CONTACTS_PROJECTION_API_11;
        }

        ContentResolver cr = context.getContentResolver();
        ContactSearchResultSet resultSet = null;

        if (searchText != null) {
            Uri queryUri = ContactsContract.Contacts.CONTENT_URI;
            String[] projection = queryProjecttion;
			String selection = "";
            String[] selectionArgs = null;
			String sortOrder = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";

            // The text goes in as a bound argument rather than being spliced into the SQL, so
            // quotes in a name cannot break the selection; % or _ typed by the user still act as
            // LIKE wildcards.
            if (!TextUtils.isEmpty(searchText)) {
				selection = ContactsContract.PhoneLookup.DISPLAY_NAME + " like ?";
				selectionArgs = new String[] { "%" + searchText + "%" };
            }

            // Any exception from the provider is swallowed, leaving resultSet null for the caller
            // to handle.
            try {
                cursor = cr.query(queryUri, projection, selection, selectionArgs, sortOrder);
                resultSet = new ContactSearchResultSet(cursor, 1, cr);
            } catch (Exception e) {
            }
        }
        return resultSet;
    }

    /**
     * LIKE with no wildcards matches the whole display name, case-insensitively for ASCII in
     * SQLite. When several contacts match, the first row's id is returned; null means no match or
     * no cursor.
     */
    public Long getContactIdByDisplayName(Context context, final String name) {
        ContentResolver cr = context.getContentResolver();
        String[] projection = new String[] { Phone._ID };

        String selection = ContactsContract.PhoneLookup.DISPLAY_NAME + " like ? ";
        String[] selectionArgs = new String[] { name };

        Cursor cur = cr.query(
                ContactsContract.Contacts.CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                null);

        Long contactID = null;

        // The cursor is closed here because only the id leaves this method.
        if (cur != null) {
            if (cur.getCount() > 0) {
                cur.moveToFirst();
                contactID = cur.getLong(cur.getColumnIndex(Phone._ID));
            }
            cur.close();
        }

        return contactID;
    }


    @Override
    public boolean doSearch(Context context, SearchResultObserver listener, long reqId,
            String searchText, Object extensionData) {
        // Cancel-and-replace under the monitor: a cancelled AsyncTask skips onPostExecute, so only
        // the newest request notifies its listener.
        synchronized (this) {
            if (mQueryTask != null) {
                mQueryTask.cancel(true);
                mQueryTask = null;
            }

            mQueryTask = new ContactQueryTask(context, listener, reqId);

            // From Honeycomb on, plain execute queues tasks one after another; the thread pool
            // executor lets this query start without waiting.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                mQueryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, searchText);
            } else {
                mQueryTask.execute(searchText);
            }
        }
        return true;
    }

    /**
     * Looks up the contact's Data row of the personal MIME type. No cursor, no row, or a zero
     * value all give false, so setPersonal is called on every path.
     */
    private static void checkPersonal(ContentResolver cr, ContactEntry contact, long id) {
        Cursor cr2 = null;
        boolean personal;

        // The id is a bound argument, while the MIME type is a fixed constant inlined into the
        // SQL.
        String selection = ContactsContract.Data.CONTACT_ID + " =  ? AND "
                + ContactsContract.Data.MIMETYPE + " = '" + PERSONAL_CONTACT_MIME_TYPE
                + "'";
        cr2 = cr.query(ContactsContract.Data.CONTENT_URI, new String[] { IS_PERSONAL_CONTACT },
                selection, new String[] { String.valueOf(id) }, null);

        if (cr2 != null) {
            // If we have data and the first column is not 0 then the contact
            // is personal.
            if (cr2.moveToFirst()) {
                personal = (cr2.getInt(0) != 0);
            } else {
                personal = false;
            }
            cr2.close();
        } else {
            personal = false;
        }

        contact.setPersonal(personal);
    }

    /**
     * Copies company and title from the first organization row only; with no row, the entry's
     * fields stay as they were.
     */
    private static void retrieveContactOrganization(ContentResolver cr, ContactEntry contact,
            long id) {
        Cursor cr2;
        String selection = ContactsContract.Data.CONTACT_ID + " = ? AND "
                + ContactsContract.Data.MIMETYPE + " = '" + Organization.CONTENT_ITEM_TYPE
                + "'";

        cr2 = cr.query(ContactsContract.Data.CONTENT_URI, ORGANIZATION_PROJECTION,
                selection, new String[] { String.valueOf(id) }, null);

        if (cr2 != null) {
            if (cr2.moveToFirst()) {
                contact.setCompany(cr2.getString(0));
                contact.setTitle(cr2.getString(1));
            }

            cr2.close();
        }
    }

    /**
     * Unlike doContactSearch, the query runs outside a try block, so provider exceptions reach the
     * caller; a null cursor is still wrapped in a result set.
     */
    public static ContactSearchResultSet findContactDetailsById(ContentResolver cr, long id) {
        ContactSearchResultSet resultSet = null;
        Cursor cursor = null;

        // We default to the newer contacts projection - we have to do a version check for Android
        // v2.2 or v2.3 and fall back to the older projection if we have to.
        String[] queryProjecttion;

        String version = android.os.Build.VERSION.RELEASE;
        if (version.startsWith("2.2") || version.startsWith("2.3")) {
            queryProjecttion = CONTACTS_PROJECTION_API_5;
        } else {
            queryProjecttion = CONTACTS_PROJECTION_API_11;
        }

        Uri queryUri = ContactsContract.Contacts.CONTENT_URI;
        String[] projection = queryProjecttion;
        // Produces "_id = ?" with the id bound as its decimal string, for example "42".
        String selection = String.format("%s = ?", (BaseColumns._ID));
        String[] selectionArgs = new String[] { Long.toString(id) };

        cursor = cr.query(queryUri, projection, selection, selectionArgs, null);
        resultSet = new ContactSearchResultSet(cursor, 1, cr);

        return resultSet;
    }

    /**
     * The column names exposed to callers differ from the provider projection, but index 1, the
     * indexing column passed by both search helpers, is the display name in each.
     */
    public final static class ContactSearchResultSet extends SearchResultSet<ContactEntry> {
        private static final String[] DISPLAY_NAMES =
            new String[] { "_id", "displayName", "contact" };

        private ContentResolver mCr;

        public ContactSearchResultSet(Cursor cursor, int indexingColumn, ContentResolver cr) {
            super(cursor, indexingColumn);
            mCr = cr;
        }

        /**
         * Reads the current row by position, so it depends on the first five columns being id,
         * name, starred, lookup key and photo id, in that order.
         */
        @Override
        protected ContactEntry populateObject() {
            ContactEntry contact = null;

            Cursor arrayCursor = this.getCursor();
            if (arrayCursor != null) {
                int idx = 0;
                long id = arrayCursor.getLong(idx++);
                String name = arrayCursor.getString(idx++);
                // STARRED is stored as an integer, so any non-zero value marks a favourite.
                boolean favorite = arrayCursor.getInt(idx++) != 0;
                String lookupKey = arrayCursor.getString(idx++);
                // Combining id and lookup key gives a lookup URI that can still resolve the
                // contact if its row id later changes.
                Uri uri = Contacts.getLookupUri(id, lookupKey);
                contact = new ContactEntry(id, favorite, name, uri);

                long photoid = arrayCursor.getLong(idx++);
                contact.setPhotoId(photoid);
                String photouri = "";
                // With the API 11 projection the cursor has six columns and index 5 is PHOTO_URI.
                // With the five-column 2.2/2.3 projection, the contact's own content URI is used
                // instead, so id 42 gives the Contacts content URI with "/42" appended.
                if(arrayCursor.getColumnCount() == CONTACTS_PROJECTION_API_11.length)
                {
                    photouri = arrayCursor.getString(idx++);

                }
                else
                {
                    Uri contactPhotoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
                    photouri = contactPhotoUri.toString();
                }
                contact.setPhotoURI(photouri);
            }
            return contact;
        }

        @Override
        public String[] getColumnNames() {
            return DISPLAY_NAMES;
        }
    }

    /**
     * Photo id starts at 0 and photo URI at null until populateObject sets them; personal,
     * company, title and phone are filled only through the package-private setters.
     */
    public final static class ContactEntry {
        private long mId;
        private boolean mFavorite;
        private boolean mPersonal;
        private String mName;
        private String mCompany;
        private String mTitle;
        private Uri mUri;
        private PhoneEntry mPhone;
        private String mPhotoURI;
        private long mPhotoId;

        public ContactEntry(long id, boolean favorite, String name, Uri uri) {
            mId = id;
            mFavorite = favorite;
            mName = name;
            mUri = uri;
            mPhotoId = 0;
            mPhotoURI = null;
        }

        void setPersonal(boolean personal) {
            mPersonal = personal;
        }

        void setCompany(String company) {
            mCompany = company;
        }

        void setTitle(String title) {
            mTitle = title;
        }

        void setPhone(PhoneEntry phone) {
            mPhone = phone;
        }

        void setPhotoId(long id) { mPhotoId = id; }

        void setPhotoURI(String uri) { mPhotoURI = uri; }

        public long getId() {
            return mId;
        }

        public boolean isFavorite() {
            return mFavorite;
        }

        public boolean isPersonal() {
            return mPersonal;
        }

        public String getName() {
            return mName;
        }

        public String getCompany() {
            return mCompany;
        }

        public String getTitle() {
            return mTitle;
        }

        public PhoneEntry getPhone() {
            return mPhone;
        }

        public Uri getUri() {
            return mUri;
        }

        public long getPhotoId() { return mPhotoId; }

        public String getPhotoURI() { return mPhotoURI; }

        @Override
        public String toString() {
            return "Contact[id=" + mId + ", favorite=" + mFavorite + ", personal=" + mPersonal
                    + ", name=" + mName + ", company=" + mCompany
                    + ", title=" + mTitle + ", phone=" + mPhone + ", uri=" + mUri + "]";
        }
    }

    public final static class PhoneEntry {
        private final int phoneType;
        private final String phoneTypeLabel;
        private final String phoneNumber;

        public int getPhoneType() {
            return phoneType;
        }

        public String getPhoneTypeLabel() {
            return phoneTypeLabel;
        }

        public String getPhoneNumber() {
            return phoneNumber;
        }

        public PhoneEntry(int type, String label, String number) {
            phoneType = type;
            phoneTypeLabel = label;
            phoneNumber = number;
        }

        /**
         * Prefers the stored custom label; a null or empty label falls back to the platform label
         * for phoneType, with the undefined-type string resource passed for a type it cannot name.
         */
        public String getLabel(Context context) {
            String label = phoneTypeLabel;
            if (TextUtils.isEmpty(label)) {
                label = Phone.getTypeLabel(context.getResources(), phoneType,
                        context.getString(R.string.undefinedTypeLabel)).toString();
            }
            return label;
        }

        /**
         * Formats as "label: number", so a mobile entry reads as the type label, a colon, then the
         * number formatted for display.
         */
        public String toDisplayString(Context context) {
            String label = getLabel(context);
            String number = PhoneNumberUtils.formatForDisplay(phoneNumber);
            return String.format("%s: %s", label, number);
        }

        @Override
        public String toString() {
            return "Phone[type=" + phoneType + ", label=" + phoneTypeLabel
                    + ", number=" + phoneNumber + "]";
        }

        @Override
        public boolean equals(Object obj) {
            // Object.equals is identity here, so the same instance returns true at once.
            if (super.equals(obj)) {
                return true;
            } else if (obj instanceof PhoneEntry) {
                PhoneEntry o = (PhoneEntry) obj;
                // Null-safe field comparison: two null labels are equal, a null and a non-null
                // label are not, and non-null labels compare with String.equals; numbers follow
                // the same rule.
                return (phoneType == o.phoneType)
                        && (phoneTypeLabel == null) == (o.phoneTypeLabel == null)
                        && (phoneTypeLabel == null || phoneTypeLabel.equals(o.phoneTypeLabel))
                        && (phoneNumber == null) == (o.phoneNumber == null)
                        && (phoneNumber == null || phoneNumber.equals(o.phoneNumber));
            } else {
                return false;
            }
        }

        /**
         * Uses the same three fields as equals, so equal entries hash alike; for example, type 2
         * with a null label and number gives ((527 + 2) * 31) * 31 = 508369.
         */
        @Override
        public int hashCode() {
            int result = (17 * 31) + phoneType;
            result = (result * 31) + (phoneTypeLabel == null ? 0 : phoneTypeLabel.hashCode());
            result = (result * 31) + (phoneNumber == null ? 0 : phoneNumber.hashCode());
            return result;
        }
    }

    /**
     * Static because it needs only the static doContactSearch and the context it holds.
     */
    private final static class ContactQueryTask extends SearchTask {
        public ContactQueryTask(Context context, SearchResultObserver observer, long reqId) {
            super(SearchType.LOCAL_CONTACTS_SEARCH, context, observer, reqId);
        }

        @Override
        protected SearchResultSet<?> doInBackground(String... params) {
            if (this.isCancelled()) {
                return null;
            }

            String s = null;

            // A missing parameter leaves the text null, which makes doContactSearch return a null
            // result set.
            if (params != null && params.length > 0) {
                s = params[0];
            }

            ContactSearchResultSet result = doContactSearch(s, mContext);

            return doInBackgroundFinished(result);
        }

        /**
         * Runs on the main thread after doInBackground; the result may be null and is passed on
         * unchanged, with null as the last argument.
         */
        @Override
        protected void onPostExecute(SearchResultSet<?> result) {
            if (mListener != null) {
                mListener.onSearchComplete(mSearchType, mReqId, result, null);
            }
        }
    }
}
