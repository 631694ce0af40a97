// The phone's own Calendar provider, which Robolectric doesn't have: one SQLite database with the
// platform's events and attendees tables and column names, only as far as the app's calendar code
// reads them. Events don't repeat, so each event is one instance; instances/when/<begin>/<end>
// gives those that overlap the range. Queries pass the caller's projection, selection and order
// to SQL; an unknown column is an IllegalArgumentException, as on the phone. A change notifies
// content://com.android.calendar, as the phone's provider does.
package stubs.phone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

public final class CalendarProvider extends ContentProvider {

    private static final String[] SCHEMA = {
        "CREATE TABLE events(_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER DEFAULT 1, title TEXT,"
            + " description TEXT, dtstart INTEGER, dtend INTEGER, eventLocation TEXT, eventStatus INTEGER DEFAULT 1,"
            + " organizer TEXT, deleted INTEGER DEFAULT 0)",
        "CREATE TABLE attendees(_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, attendeeName TEXT,"
            + " attendeeEmail TEXT, attendeeRelationship INTEGER DEFAULT 1, attendeeType INTEGER DEFAULT 1,"
            + " attendeeStatus INTEGER DEFAULT 0)",
        "CREATE VIEW view_instances AS SELECT _id, _id AS event_id, calendar_id, title, description,"
            + " dtstart AS begin, dtend AS end, eventLocation, eventStatus, organizer FROM events WHERE deleted = 0",
        "CREATE VIEW view_attendees AS SELECT a.*, e.organizer, e.title, e.dtstart FROM attendees a"
            + " JOIN events e ON e._id = a.event_id WHERE e.deleted = 0",
    };

    private static SQLiteDatabase db;

    /** Registers the provider on a new, empty database. */
    public static void install() {
        db = SQLiteDatabase.create(null);
        for (String sql : SCHEMA) {
            db.execSQL(sql);
        }
        Robolectric.buildContentProvider(CalendarProvider.class).create(CalendarContract.AUTHORITY);
    }

    /** An event as the phone's calendar app would add it; returns its id. */
    public static long addEvent(String title, String description, long start, long end, String location,
            String organizer) {
        ContentValues v = new ContentValues();
        v.put("title", title);
        v.put("description", description);
        v.put("dtstart", start);
        v.put("dtend", end);
        v.put("eventLocation", location);
        v.put("organizer", organizer);
        long id = db.insert("events", null, v);
        changed();
        return id;
    }

    /** An attendee of an event, as a calendar sync would add it. */
    public static void addAttendee(long eventId, String name, String email, int relationship) {
        ContentValues v = new ContentValues();
        v.put("event_id", eventId);
        v.put("attendeeName", name);
        v.put("attendeeEmail", email);
        v.put("attendeeRelationship", relationship);
        db.insert("attendees", null, v);
        changed();
    }

    /** The event deleted in the phone's calendar app. */
    public static void deleteEvent(long eventId) {
        ContentValues v = new ContentValues();
        v.put("deleted", 1);
        db.update("events", v, "_id = ?", new String[] { String.valueOf(eventId) });
        changed();
    }

    private static void changed() {
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(CalendarContract.CONTENT_URI, null);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> p = uri.getPathSegments();
        String first = p.isEmpty() ? "" : p.get(0);
        Cursor c;
        if (first.equals("instances") && p.size() == 4 && p.get(1).equals("when")) {
            c = PhoneProviders.select(db, "view_instances", projection, "begin < ? AND end >= ?",
                    new String[] { p.get(3), p.get(2) }, selection, selectionArgs, sortOrder);
        } else if (first.equals("attendees")) {
            c = PhoneProviders.select(db, "view_attendees", projection, null, null, selection, selectionArgs, sortOrder);
        } else if (first.equals("events")) {
            c = PhoneProviders.select(db, "view_instances", projection, p.size() > 1 ? "_id = ?" : null,
                    p.size() > 1 ? new String[] { p.get(1) } : null, selection, selectionArgs, sortOrder);
        } else {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        c.setNotificationUri(getContext().getContentResolver(), CalendarContract.CONTENT_URI);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("the app doesn't write the calendar");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the app doesn't write the calendar");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the app doesn't write the calendar");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
