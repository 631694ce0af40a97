// The phone's own Contacts and CallLog providers, which Robolectric doesn't have: one SQLite
// database with the platform's tables and column names, one contact per raw contact (no
// aggregation). Queries pass the caller's projection, selection and order to SQL; an unknown
// column is an IllegalArgumentException, as on the phone.
package stubs.phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import org.robolectric.Robolectric;

import java.util.List;

/**
 * Keeps one in-memory SQLite database that install creates, fills with the schema and then
 * registers both nested providers on. Until install runs the static database is null, so it must
 * come before any add method, query or write. Setup code writes rows straight into the tables
 * through addContact, addData and addCall, and these notify no observer. The app's calls reach the
 * nested providers, which map each URI path to a view and an optional fixed where clause. select
 * joins that clause with the caller's selection by AND, puts the caller's arguments after the
 * fixed ones and turns SQL errors into IllegalArgumentException; CalendarProvider reuses it with
 * its own database. write picks table rows through the view as an _id IN subquery, deletes them
 * when values is null and updates them otherwise; the providers' inserts, updates and deletes then
 * notify their base URI.
 */
public final class PhoneProviders {

    private static final String PHONE = "vnd.android.cursor.item/phone_v2";
    private static final String NAME = "vnd.android.cursor.item/name";
    private static final String EMAIL = "vnd.android.cursor.item/email_v2";
    private static final String PHOTO = "vnd.android.cursor.item/photo";

    private static final String[] SCHEMA = {
        "CREATE TABLE raw_contacts(_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, account_name TEXT,"
            + " account_type TEXT, data_set TEXT, sourceid TEXT, deleted INTEGER DEFAULT 0, starred INTEGER DEFAULT 0,"
            + " times_contacted INTEGER DEFAULT 0, last_time_contacted INTEGER, custom_ringtone TEXT,"
            + " send_to_voicemail INTEGER DEFAULT 0, aggregation_mode INTEGER DEFAULT 0, version INTEGER DEFAULT 1,"
            + " dirty INTEGER DEFAULT 0, sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT)",
        "CREATE TABLE data(_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT,"
            + " is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0, data_version INTEGER DEFAULT 0,"
            + " data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT, data7 TEXT, data8 TEXT,"
            + " data9 TEXT, data10 TEXT, data11 TEXT, data12 TEXT, data13 TEXT, data14 TEXT, data15 BLOB,"
            + " data_sync1 TEXT, data_sync2 TEXT, data_sync3 TEXT, data_sync4 TEXT)",
        "CREATE TABLE calls(_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, presentation INTEGER DEFAULT 1,"
            + " date INTEGER, duration INTEGER DEFAULT 0, type INTEGER, features INTEGER DEFAULT 0, new INTEGER DEFAULT 1,"
            + " is_read INTEGER DEFAULT 0, name TEXT, numbertype INTEGER, numberlabel TEXT, countryiso TEXT,"
            + " geocoded_location TEXT, lookup_uri TEXT, matched_number TEXT, normalized_number TEXT,"
            + " formatted_number TEXT, photo_id INTEGER DEFAULT 0, photo_uri TEXT, voicemail_uri TEXT,"
            + " transcription TEXT, subscription_id TEXT, subscription_component_name TEXT, data_usage INTEGER,"
            + " last_modified INTEGER, phone_account_address TEXT, via_number TEXT, add_for_all_users INTEGER DEFAULT 1)",
        "CREATE VIEW view_raw_contacts AS SELECT r.*, COALESCE((SELECT data1 FROM data WHERE raw_contact_id = r._id"
            + " AND mimetype = '" + NAME + "'), (SELECT data1 FROM data WHERE raw_contact_id = r._id AND mimetype = '"
            + EMAIL + "'), (SELECT data1 FROM data WHERE raw_contact_id = r._id AND mimetype = '" + PHONE + "'))"
            + " AS display_name FROM raw_contacts r",
        "CREATE VIEW view_contacts AS SELECT r.contact_id AS _id, r.display_name AS display_name,"
            + " r.display_name AS display_name_alt, r.display_name AS display_name_primary, r.display_name AS sort_key,"
            + " r.display_name AS sort_key_alt, 40 AS display_name_source, 'r' || r._id AS lookup, r._id AS name_raw_contact_id,"
            + " r.starred AS starred, r.times_contacted AS times_contacted, r.last_time_contacted AS last_time_contacted,"
            + " r.custom_ringtone AS custom_ringtone, r.send_to_voicemail AS send_to_voicemail,"
            + " (SELECT _id FROM data WHERE raw_contact_id = r._id AND mimetype = '" + PHOTO + "') AS photo_id,"
            + " NULL AS photo_file_id, NULL AS photo_uri, NULL AS photo_thumb_uri, 1 AS in_visible_group,"
            + " 0 AS in_default_directory, 0 AS is_user_profile, 0 AS pinned, NULL AS contact_presence,"
            + " NULL AS contact_status, NULL AS contact_chat_capability, 0 AS contact_last_updated_timestamp,"
            + " EXISTS (SELECT 1 FROM data WHERE raw_contact_id = r._id AND mimetype = '" + PHONE + "') AS has_phone_number"
            + " FROM view_raw_contacts r WHERE r.deleted = 0",
        "CREATE VIEW view_data AS SELECT d.*, c._id AS contact_id, c.display_name, c.display_name_alt,"
            + " c.display_name_primary, c.sort_key, c.lookup, c.starred, c.times_contacted, c.last_time_contacted,"
            + " c.photo_id, c.photo_uri, c.photo_thumb_uri, c.in_visible_group, c.has_phone_number,"
            + " c.custom_ringtone, c.send_to_voicemail, c.contact_presence, c.contact_status, NULL AS mode,"
            + " NULL AS status, r.account_name, r.account_type, r.data_set, r.sourceid, r.version, r.dirty,"
            + " r.deleted, r.aggregation_mode, r.sync1, r.sync2, r.sync3, r.sync4"
            + " FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id JOIN view_contacts c ON c._id = r.contact_id",
    };

    private static SQLiteDatabase db;

    private PhoneProviders() {
    }

    /** Registers both providers on a new, empty database. */
    public static void install() {
        db = SQLiteDatabase.create(null);
        for (String sql : SCHEMA) {
            db.execSQL(sql);
        }
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        Robolectric.buildContentProvider(Calls.class).create(CallLog.AUTHORITY);
    }

    /** The phone's call log: one call, as the phone's dialer would add it. */
    public static long addCall(String number, String name, int type, long date, int duration) {
        ContentValues v = new ContentValues();
        v.put("number", number);
        v.put("name", name);
        v.put("type", type);
        v.put("date", date);
        v.put("duration", duration);
        return db.insert("calls", null, v);
    }

    /** A contact as the phone's contacts app would add it: a name and phone numbers; returns its id. */
    public static long addContact(String name, String... numbers) {
        ContentValues v = new ContentValues();
        v.put("deleted", 0);
        long raw = db.insert("raw_contacts", null, v);
        v.put("contact_id", raw);
        db.update("raw_contacts", v, "_id = " + raw, null);
        addData(raw, NAME, name);
        for (String number : numbers) {
            addData(raw, PHONE, number);
        }
        return raw;
    }

    public static void addData(long rawContactId, String mimetype, String data1) {
        ContentValues v = new ContentValues();
        v.put("raw_contact_id", rawContactId);
        v.put("mimetype", mimetype);
        v.put("data1", data1);
        if (PHONE.equals(mimetype)) {
            v.put("data2", ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
        }
        db.insert("data", null, v);
    }

    static Cursor select(String view, String[] projection, String where, String[] args, String selection,
            String[] selectionArgs, String sortOrder) {
        return select(db, view, projection, where, args, selection, selectionArgs, sortOrder);
    }

    /** The rows of view in database on that where (with args) and the caller's selection pick. */
    static Cursor select(SQLiteDatabase on, String view, String[] projection, String where, String[] args,
            String selection, String[] selectionArgs, String sortOrder) {
        String sel = where;
        if (selection != null && selection.trim().length() > 0) {
            sel = (sel == null) ? selection : "(" + sel + ") AND (" + selection + ")";
        }
        String[] all = concat(args, selectionArgs);
        try {
            return on.query(view, projection, sel, all, null, null, sortOrder);
        } catch (SQLiteException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /** Writes to table the rows of view that where and the caller's selection pick. */
    static int write(String table, String view, ContentValues values, String where, String[] args, String selection,
            String[] selectionArgs) {
        String sel = "_id IN (SELECT _id FROM " + view + (where != null ? " WHERE " + where : "")
                + (selection != null && selection.trim().length() > 0 ? (where != null ? " AND " : " WHERE ") + "(" + selection + ")" : "")
                + ")";
        String[] all = concat(args, selectionArgs);
        try {
            return values == null ? db.delete(table, sel, all) : db.update(table, values, sel, all);
        } catch (SQLiteException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    private static String[] concat(String[] a, String[] b) {
        if (a == null || a.length == 0) {
            return b;
        }
        if (b == null || b.length == 0) {
            return a;
        }
        String[] all = new String[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    /** The ids of data rows whose phone number equals number as the phone compares them. */
    static String phoneIdsMatching(String number) {
        StringBuilder ids = new StringBuilder("-1");
        Cursor c = db.rawQuery("SELECT _id, data1 FROM data WHERE mimetype = ?", new String[] { PHONE });
        while (c.moveToNext()) {
            if (PhoneNumberUtils.compare(number, c.getString(1))) {
                ids.append(',').append(c.getLong(0));
            }
        }
        c.close();
        return "_id IN (" + ids + ")";
    }

    /** content://com.android.contacts */
    public static class Contacts extends ContentProvider {

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            List<String> p = uri.getPathSegments();
            String first = p.isEmpty() ? "" : p.get(0);
            String last = uri.getLastPathSegment();
            Cursor c;
            if (first.equals("contacts")) {
                if (p.size() == 1) {
                    c = select("view_contacts", projection, null, null, selection, selectionArgs, sortOrder);
                } else if (p.get(1).equals("strequent")) {
                    String filter = p.size() > 3 ? " AND display_name LIKE '%' || ? || '%'" : "";
                    c = select("view_contacts", projection, "(starred = 1 OR times_contacted > 0)" + filter,
                            p.size() > 3 ? new String[] { last } : null, selection, selectionArgs,
                            sortOrder != null ? sortOrder : "starred DESC, display_name");
                } else if (p.get(1).equals("filter")) {
                    c = select("view_contacts", projection, "display_name LIKE '%' || ? || '%'",
                            new String[] { p.size() > 2 ? last : "" }, selection, selectionArgs, sortOrder);
                } else if (p.get(1).equals("lookup")) {
                    String id = p.size() > 3 ? p.get(3) : p.get(2).substring(1);
                    c = select("view_contacts", projection, "_id = ?", new String[] { id }, selection, selectionArgs, sortOrder);
                } else if (p.size() > 2 && p.get(2).equals("photo")) {
                    c = select("view_data", projection, "contact_id = ? AND mimetype = '" + PHOTO + "'",
                            new String[] { p.get(1) }, selection, selectionArgs, sortOrder);
                } else {
                    c = select("view_contacts", projection, "_id = ?", new String[] { p.get(1) }, selection, selectionArgs, sortOrder);
                }
            } else if (first.equals("raw_contacts")) {
                c = select("view_raw_contacts", projection, p.size() > 1 ? "_id = ?" : null,
                        p.size() > 1 ? new String[] { p.get(1) } : null, selection, selectionArgs, sortOrder);
            } else if (first.equals("phone_lookup")) {
                String[] cols = projection;
                if (cols == null) {
                    cols = new String[] { "contact_id AS _id", "display_name", "lookup", "starred", "photo_id",
                        "photo_uri", "photo_thumb_uri", "in_visible_group", "has_phone_number", "data1 AS number",
                        "data2 AS type", "data3 AS label", "data4 AS normalized_number" };
                } else {
                    cols = projection.clone();
                    for (int i = 0; i < cols.length; i++) {
                        String col = cols[i];
                        if (col.equals("_id")) {
                            cols[i] = "contact_id AS _id";
                        } else if (col.equals("number") || col.equals("type") || col.equals("label")) {
                            cols[i] = "data" + (col.equals("number") ? 1 : col.equals("type") ? 2 : 3) + " AS " + col;
                        } else if (col.equals("normalized_number")) {
                            cols[i] = "data4 AS normalized_number";
                        }
                    }
                }
                c = select("view_data", cols, phoneIdsMatching(last), null, selection, selectionArgs, sortOrder);
            } else if (first.equals("data")) {
                String where = null;
                String[] args = null;
                if (p.size() > 1 && (p.get(1).equals("phones") || p.get(1).equals("emails"))) {
                    where = "mimetype = '" + (p.get(1).equals("phones") ? PHONE : EMAIL) + "'";
                    if (p.size() > 3 && p.get(2).equals("filter")) {
                        where += " AND (data1 LIKE '%' || ? || '%' OR display_name LIKE '%' || ? || '%')";
                        args = new String[] { last, last };
                    } else if (p.size() > 2) {
                        where += " AND _id = " + Long.parseLong(p.get(2));
                    }
                } else if (p.size() > 1) {
                    where = "_id = " + Long.parseLong(p.get(1));
                }
                c = select("view_data", projection, where, args, selection, selectionArgs, sortOrder);
            } else {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
            c.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
            return c;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            String first = uri.getPathSegments().get(0);
            long id;
            if (first.equals("raw_contacts")) {
                id = db.insert("raw_contacts", "deleted", values);
                ContentValues v = new ContentValues();
                v.put("contact_id", id);
                db.update("raw_contacts", v, "_id = " + id, null);
            } else if (first.equals("data")) {
                id = db.insert("data", null, values);
            } else {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
            changed();
            return ContentUris.withAppendedId(uri, id);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return change(uri, values, selection, selectionArgs);
        }

        /** Without caller_is_syncadapter a raw contact is only marked deleted, as on the phone. */
        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            boolean sync = "true".equals(uri.getQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER));
            String first = uri.getPathSegments().get(0);
            if (first.equals("data") || sync) {
                return change(uri, null, selection, selectionArgs);
            }
            ContentValues deleted = new ContentValues();
            deleted.put("deleted", 1);
            return change(uri, deleted, selection, selectionArgs);
        }

        private int change(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            List<String> p = uri.getPathSegments();
            String first = p.get(0);
            String id = p.size() > 1 && p.get(p.size() - 1).matches("\\d+") ? "_id = " + p.get(p.size() - 1) : null;
            int n;
            if (first.equals("data")) {
                n = write("data", "view_data", values, id, null, selection, selectionArgs);
            } else if (first.equals("raw_contacts")) {
                n = write("raw_contacts", "view_raw_contacts", values, id, null, selection, selectionArgs);
            } else if (first.equals("contacts")) {
                String lookup = p.size() > 2 && p.get(1).equals("lookup") && id == null ? "_id = " + p.get(2).substring(1) : id;
                n = write("raw_contacts", "view_raw_contacts", values,
                        "contact_id IN (SELECT _id FROM view_contacts" + (lookup != null ? " WHERE " + lookup : "") + ")",
                        null, selection, selectionArgs);
            } else {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
            if (values == null && first.equals("raw_contacts")) {
                db.delete("data", "raw_contact_id NOT IN (SELECT _id FROM raw_contacts)", null);
            }
            changed();
            return n;
        }

        private void changed() {
            getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
        }

        @Override
        public String getType(Uri uri) {
            // Gives null for every URI, whereas the platform's Contacts provider answers with MIME
            // types such as ContactsContract.Contacts.CONTENT_TYPE.
            return null;
        }
    }

    /** content://call_log */
    public static class Calls extends ContentProvider {

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            List<String> p = uri.getPathSegments();
            String where = null;
            String[] args = null;
            if (p.size() > 2 && p.get(1).equals("filter")) {
                where = "number LIKE '%' || ? || '%'";
                args = new String[] { p.get(2) };
            } else if (p.size() > 1) {
                where = "_id = " + Long.parseLong(p.get(1));
            }
            Cursor c = select("calls", projection, where, args, selection, selectionArgs, sortOrder);
            c.setNotificationUri(getContext().getContentResolver(), CallLog.CONTENT_URI);
            return c;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            long id = db.insert("calls", null, values);
            getContext().getContentResolver().notifyChange(CallLog.CONTENT_URI, null);
            return ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, id);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return change(uri, values, selection, selectionArgs);
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return change(uri, null, selection, selectionArgs);
        }

        private int change(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            List<String> p = uri.getPathSegments();
            int n = write("calls", "calls", values, p.size() > 1 ? "_id = ?" : null,
                    p.size() > 1 ? new String[] { p.get(1) } : null, selection, selectionArgs);
            getContext().getContentResolver().notifyChange(CallLog.CONTENT_URI, null);
            return n;
        }

        @Override
        public String getType(Uri uri) {
            // Gives null for every URI, whereas the platform's call log provider answers with MIME
            // types such as CallLog.Calls.CONTENT_TYPE.
            return null;
        }
    }
}
