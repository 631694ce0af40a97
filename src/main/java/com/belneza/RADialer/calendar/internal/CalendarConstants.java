/*
 * Resolves the content URIs, column names and integer codes of the Android calendar provider's
 * Calendars, Events, Attendees and Instances tables once, when the class is initialized, and
 * exposes them as public static final fields. Each value starts as a hard-coded default. On
 * devices whose SDK_INT is at least the ICE_CREAM_SANDWICH version code, the static block replaces
 * each default with the matching public static constant read by reflection from the
 * android.provider.CalendarContract nested classes. resolveClass finds each nested class, and
 * getStaticUri, getStaticString and getStaticInt each read one field. A missing class or field
 * leaves the default in place instead of failing initialization.
 */
package com.belneza.RADialer.calendar.internal;

import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * All state is static and fixed once the static initializer finishes, so callers only read fields
 * and need no call order.
 */
public final class CalendarConstants 
{
	private static final String TAG = "CalendarConstants";

	/* Constants for ICS */
	private static final int ICE_CREAM_SANDWHICH_VERSION_CODE;
	
	/* Constants for Calendars table */ 
	public static final Uri Calendars_CONTENT_URI;
	public static final String Calendars_ID;
	public static final String Calendars_DISPLAY_NAME;
	
	/* Constants for Events table */
	public static final Uri Events_CONTENT_URI;
	public static final String Events_CALENDAR_ID;
	public static final String Events_ID;
	public static final String Events_TITLE;
	public static final String Events_DESCRIPTION;
	public static final String Events_DTSTART;
	public static final String Event_ORGANIZER;
	/**
	 * Defaults are 0, 1 and 2. They are replaced only when CalendarContract.Events has a static
	 * int constant of the same STATUS_ name.
	 */
	public static final int Events_STATUS_TENTATIVE;
	public static final int Events_STATUS_CONFIRMED;
	public static final int Events_STATUS_CANCELED;
	
	/* Constants for Attendees table */
	public static final Uri Attendees_CONTENT_URI;
	/**
	 * Attendees_ROLE is filled from the ATTENDEE_RELATIONSHIP constant, so it names the
	 * relationship column.
	 */
	public static final String Attendees_EVENT_ID;
	public static final String Attendees_TYPE;
	public static final String Attendees_ROLE;
	public static final String Attendees_STATUS;
	public static final String Attendees_NAME;
	public static final String Attendees_EMAIL;
	public static final String Attendees_PHONE;
	
	/**
	 * Filled from the RELATIONSHIP_* constants of CalendarContract.Attendees, not from any ROLE_*
	 * name; the defaults run 0 to 4.
	 */
	public static final int Attendees_ROLE_NONE;
	public static final int Attendees_ROLE_ATTENDEE;
	public static final int Attendees_ROLE_ORGANIZER;
	public static final int Attendees_ROLE_PERFORMER;
	public static final int Attendees_ROLE_SPEAKER;
	
	/**
	 * Filled from the ATTENDEE_STATUS_* constants; the defaults run 0 to 4.
	 */
	public static final int Attendees_STATUS_NONE;
	public static final int Attendees_STATUS_ACCEPTED;
	public static final int Attendees_STATUS_DECLINED;
	public static final int Attendees_STATUS_INVITED;
	public static final int Attendees_STATUS_TENTATIVE;
	
	/* Constants for Instances table */
	public static final Uri Instances_CONTENT_URI;
	/**
	 * Instances_STATUS is read from the STATUS constant of CalendarContract.Instances, with
	 * eventStatus as its default.
	 */
	public static final String Instances_CALENDAR_ID;
	public static final String Instances_ID;
	public static final String Instances_EVENT_ID;
	public static final String Instances_TITLE;
	public static final String Instances_DESCRIPTION;
	public static final String Instances_BEGIN;
	public static final String Instances_END;
	public static final String Instances_EVENT_LOCATION;
	public static final String Instances_STATUS;
	public static final String Instances_START_MINUTE;
	public static final String Instances_END_MINUTE;
	
	/**
	 * Every value is built in a local variable and assigned to its blank final field once at the
	 * end. Java allows a static final exactly one assignment, while the overrides below need to
	 * reassign values conditionally.
	 */
	static
	{
		// Kept if the VERSION_CODES field is missing, is not a static int, or cannot be read.
		int l_icsVersionCode = 14;	// default value for ICE_CREAM_SANDWICH
		try 
		{
			// getDeclaredField looks only at fields declared directly on Build.VERSION_CODES. Any
			// failure is caught below, so the default survives.
			Field icsField = Build.VERSION_CODES.class.getDeclaredField("ICE_CREAM_SANDWICH");
			// These checks guard getInt(null): a null receiver is valid only for a static field.
			// If a check fails, nothing is thrown, and the default stays without a log entry.
			if(icsField.getType() == Integer.TYPE && Modifier.isStatic(icsField.getModifiers()))
			{
				l_icsVersionCode = icsField.getInt(null);
			}
		} 
		catch (NoSuchFieldException nsfe) 
		{
			// Both catch blocks keep the default; they differ only in the message logged.
			Log.e(TAG, String.format("No ICE_CREAM_SANDWICH field. Used default value [%d]. Exception= %s",
			        l_icsVersionCode, nsfe));
		} 
		catch (Exception e) 
		{
			Log.e(TAG, String.format("Failed to read ICE_CREAM_SANDWICH field. Used default value [%d]. Exception= %s", 
			        l_icsVersionCode, e));
		} 
		finally
		{
			// Assigning in finally gives the blank final one definite assignment on every path
			// through the try, so the compiler accepts it and the SDK check below always has a
			// value.
			ICE_CREAM_SANDWHICH_VERSION_CODE = l_icsVersionCode;
		}

		 /* Constants for Calendars table */ 
    	final String AUTHORITY = "com.android.calendar";
    	// Defaults build content URIs on the com.android.calendar authority, one path per table.
    	// They are used below the version code and whenever a lookup fails.
    	Uri l_Calendars_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/calendars");
    	String l_Calendars_ID = "_id";
    	String l_Calendars_DISPLAY_NAME = "displayName";
    
    	/* Constants for Events table */
    	Uri l_Events_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/events");
    	String l_Events_CALENDAR_ID = "calendar_id";
    	String l_Events_ID = "_id";
    	String l_Events_TITLE = "title";
    	String l_Events_DESCRIPTION = "description";
    	String l_Events_DTSTART = "dtstart";
    	String l_Event_ORGANIZER = "organizer";
    	// Callers that compare against these fields, rather than against literals, get the
    	// platform values whenever the overrides succeed.
    	int l_Events_STATUS_TENTATIVE = 0;
    	int l_Events_STATUS_CONFIRMED = 1;
    	int l_Events_STATUS_CANCELED = 2;
    
    	/* Constants for Attendees table */
    	Uri l_Attendees_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/attendees");
    	String l_Attendees_EVENT_ID = "event_id";
    	String l_Attendees_TYPE = "attendeeType";
    	String l_Attendees_ROLE = "attendeeRelationship";
    	String l_Attendees_STATUS = "attendeeStatus";
    	String l_Attendees_NAME = "attendeeName";
    	String l_Attendees_EMAIL = "attendeeEmail";
    	String l_Attendees_PHONE = "attendeePhoneNumber";
    
    	int l_Attendees_ROLE_NONE = 0;
    	int l_Attendees_ROLE_ATTENDEE = 1;
    	int l_Attendees_ROLE_ORGANIZER = 2;
    	int l_Attendees_ROLE_PERFORMER = 3;
    	int l_Attendees_ROLE_SPEAKER = 4;
    
    	int l_Attendees_STATUS_NONE = 0;
    	int l_Attendees_STATUS_ACCEPTED = 1;
    	int l_Attendees_STATUS_DECLINED = 2;
    	int l_Attendees_STATUS_INVITED = 3;
    	int l_Attendees_STATUS_TENTATIVE = 4;
    
    	/* Constants for Instances table */
    	Uri l_Instances_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/instances/when");
    	// The Instances URI defaults to the instances/when path; on newer devices it becomes
    	// whatever CalendarContract.Instances.CONTENT_URI holds.
    	String l_Instances_CALENDAR_ID = "calendar_id";
    	String l_Instances_ID = "_id";
    	String l_Instances_EVENT_ID = "event_id";
    	String l_Instances_TITLE = "title";
    	String l_Instances_DESCRIPTION = "description";
    	String l_Instances_BEGIN = "begin";
    	String l_Instances_END = "end";
    	String l_Instances_EVENT_LOCATION = "eventLocation";
    	String l_Instances_STATUS = "eventStatus";
    	String l_Instances_START_MINUTE = "startMinute";
    	String l_Instances_END_MINUTE = "endMinute";
    	
    	// Example with the fallback code 14: a device reporting SDK_INT 13 takes the else branch
    	// and keeps every default, while SDK_INT 14 or higher attempts the reflective reads.
    	if(Build.VERSION.SDK_INT >= ICE_CREAM_SANDWHICH_VERSION_CODE)
    	{
    		// resolveClass may return null. The getStatic* helpers treat a null class as "keep the
    		// default", so a missing nested class leaves all of that table's defaults after one
    		// log line.
    		Class<?> calendarsClazz = resolveClass("android.provider.CalendarContract$Calendars");
    		Class<?> eventsClazz = resolveClass("android.provider.CalendarContract$Events");
    		Class<?> attendeesClazz = resolveClass("android.provider.CalendarContract$Attendees");
    		Class<?> instancesClazz = resolveClass("android.provider.CalendarContract$Instances");
    		
    		Log.d(TAG, "initializer() - [ICE_CREAM_SANDWICH] device");
    		/* Constants for Calendars table */ 
    		l_Calendars_CONTENT_URI = getStaticUri(calendarsClazz, "CONTENT_URI", l_Calendars_CONTENT_URI);
    		// Each override passes the current default as its fallback. The field changes only if
    		// the constant exists, is public and static, has the expected type, and can be read.
    		l_Calendars_ID = getStaticString(calendarsClazz, "_ID", l_Calendars_ID);
    		l_Calendars_DISPLAY_NAME = getStaticString(calendarsClazz, "CALENDAR_DISPLAY_NAME", l_Calendars_DISPLAY_NAME);
    		
    		/* Constants for Events table */
    		l_Events_CONTENT_URI = getStaticUri(eventsClazz, "CONTENT_URI", l_Events_CONTENT_URI);
    		l_Events_CALENDAR_ID = getStaticString(eventsClazz, "CALENDAR_ID", l_Events_CALENDAR_ID);
    		l_Events_ID = getStaticString(eventsClazz, "_ID", l_Events_ID);
    		l_Events_TITLE = getStaticString(eventsClazz, "TITLE", l_Events_TITLE);
    		l_Events_DESCRIPTION = getStaticString(eventsClazz, "DESCRIPTION", l_Events_DESCRIPTION);
    		l_Events_DTSTART = getStaticString(eventsClazz, "DTSTART", l_Events_DTSTART);
    		l_Event_ORGANIZER = getStaticString(eventsClazz, "ORGANIZER", l_Event_ORGANIZER);
    		// Int constants go through getStaticInt, whose exact int type check keeps the default
    		// for a constant of any other type.
    		l_Events_STATUS_TENTATIVE = getStaticInt(eventsClazz, "STATUS_TENTATIVE", l_Events_STATUS_TENTATIVE);
    		l_Events_STATUS_CONFIRMED = getStaticInt(eventsClazz, "STATUS_CONFIRMED", l_Events_STATUS_CONFIRMED);
    		l_Events_STATUS_CANCELED = getStaticInt(eventsClazz, "STATUS_CANCELED", l_Events_STATUS_CANCELED);
    		
    		/* Constants for Attendees table */
    		l_Attendees_CONTENT_URI = getStaticUri(attendeesClazz, "CONTENT_URI", l_Attendees_CONTENT_URI);
    		l_Attendees_EVENT_ID = getStaticString(attendeesClazz, "EVENT_ID", l_Attendees_EVENT_ID);
    		l_Attendees_TYPE = getStaticString(attendeesClazz, "ATTENDEE_TYPE", l_Attendees_TYPE);
    		l_Attendees_ROLE = getStaticString(attendeesClazz, "ATTENDEE_RELATIONSHIP", l_Attendees_ROLE);
    		l_Attendees_STATUS = getStaticString(attendeesClazz, "ATTENDEE_STATUS", l_Attendees_STATUS);
    		l_Attendees_NAME = getStaticString(attendeesClazz, "ATTENDEE_NAME", l_Attendees_NAME);
    		l_Attendees_EMAIL = getStaticString(attendeesClazz, "ATTENDEE_EMAIL", l_Attendees_EMAIL);
    		l_Attendees_PHONE = getStaticString(attendeesClazz, "ATTENDEE_PHONE", l_Attendees_PHONE);
    		l_Attendees_ROLE_NONE = getStaticInt(attendeesClazz, "RELATIONSHIP_NONE", l_Attendees_ROLE_NONE);
    		l_Attendees_ROLE_ATTENDEE = getStaticInt(attendeesClazz, "RELATIONSHIP_ATTENDEE", l_Attendees_ROLE_ATTENDEE);
    		l_Attendees_ROLE_ORGANIZER = getStaticInt(attendeesClazz, "RELATIONSHIP_ORGANIZER", l_Attendees_ROLE_ORGANIZER);
    		l_Attendees_ROLE_PERFORMER = getStaticInt(attendeesClazz, "RELATIONSHIP_PERFORMER", l_Attendees_ROLE_PERFORMER);
    		l_Attendees_ROLE_SPEAKER = getStaticInt(attendeesClazz, "RELATIONSHIP_SPEAKER", l_Attendees_ROLE_SPEAKER);
    		l_Attendees_STATUS_NONE = getStaticInt(attendeesClazz, "ATTENDEE_STATUS_NONE", l_Attendees_STATUS_NONE);
    		l_Attendees_STATUS_ACCEPTED = getStaticInt(attendeesClazz, "ATTENDEE_STATUS_ACCEPTED", l_Attendees_STATUS_ACCEPTED);
    		l_Attendees_STATUS_DECLINED = getStaticInt(attendeesClazz, "ATTENDEE_STATUS_DECLINED", l_Attendees_STATUS_DECLINED);
    		l_Attendees_STATUS_INVITED = getStaticInt(attendeesClazz, "ATTENDEE_STATUS_INVITED", l_Attendees_STATUS_INVITED);
    		l_Attendees_STATUS_TENTATIVE = getStaticInt(attendeesClazz, "ATTENDEE_STATUS_TENTATIVE", l_Attendees_STATUS_TENTATIVE);
    		
    		/* Constants for Instances table */
    		l_Instances_CONTENT_URI = getStaticUri(instancesClazz, "CONTENT_URI", l_Instances_CONTENT_URI);
    		l_Instances_CALENDAR_ID = getStaticString(instancesClazz, "CALENDAR_ID", l_Instances_CALENDAR_ID);
    		l_Instances_ID = getStaticString(instancesClazz, "_ID", l_Instances_ID);
    		l_Instances_EVENT_ID = getStaticString(instancesClazz, "EVENT_ID", l_Instances_EVENT_ID);
    		l_Instances_TITLE = getStaticString(instancesClazz, "TITLE", l_Instances_TITLE);
    		l_Instances_DESCRIPTION = getStaticString(instancesClazz, "DESCRIPTION", l_Instances_DESCRIPTION);
    		l_Instances_BEGIN = getStaticString(instancesClazz, "BEGIN", l_Instances_BEGIN);
    		l_Instances_END = getStaticString(instancesClazz, "END", l_Instances_END);
    		l_Instances_EVENT_LOCATION = getStaticString(instancesClazz, "EVENT_LOCATION", l_Instances_EVENT_LOCATION);
    		l_Instances_STATUS = getStaticString(instancesClazz, "STATUS", l_Instances_STATUS);
    		l_Instances_START_MINUTE = getStaticString(instancesClazz, "START_MINUTE", l_Instances_START_MINUTE);
    		l_Instances_END_MINUTE = getStaticString(instancesClazz, "END_MINUTE", l_Instances_END_MINUTE);
    	}
    	else
    	{
    		// No reflection is attempted below the version code, so no class-not-found lines are
    		// logged on such devices.
    		Log.d(TAG, "initializer() - [Pre-4.0] device. Use all default values");
    	}

    	/* Constants for Calendars table */ 
    	Calendars_CONTENT_URI = l_Calendars_CONTENT_URI;
    	// Every blank final is assigned here exactly once. A new constant needs a declaration, a
    	// local default, an optional override and an assignment here; otherwise the unassigned
    	// final fails compilation.
    	Calendars_ID = l_Calendars_ID;
    	Calendars_DISPLAY_NAME = l_Calendars_DISPLAY_NAME;
    	
    	/* Constants for Events table */
    	Events_CONTENT_URI = l_Events_CONTENT_URI;
    	Events_CALENDAR_ID = l_Events_CALENDAR_ID;
    	Events_ID = l_Events_ID;
    	Events_TITLE = l_Events_TITLE;
    	Events_DESCRIPTION = l_Events_DESCRIPTION;
    	Events_DTSTART = l_Events_DTSTART;
    	Event_ORGANIZER = l_Event_ORGANIZER;
    	Events_STATUS_TENTATIVE = l_Events_STATUS_TENTATIVE;
    	Events_STATUS_CONFIRMED = l_Events_STATUS_CONFIRMED;
    	Events_STATUS_CANCELED = l_Events_STATUS_CANCELED;
    	
    	/* Constants for Attendees table */
    	Attendees_CONTENT_URI = l_Attendees_CONTENT_URI;
    	Attendees_EVENT_ID = l_Attendees_EVENT_ID;
    	Attendees_TYPE = l_Attendees_TYPE;
    	Attendees_ROLE = l_Attendees_ROLE;
    	Attendees_STATUS = l_Attendees_STATUS;
    	Attendees_NAME = l_Attendees_NAME;
    	Attendees_EMAIL = l_Attendees_EMAIL;
    	Attendees_PHONE = l_Attendees_PHONE;
    
    	Attendees_ROLE_NONE = l_Attendees_ROLE_NONE;
    	Attendees_ROLE_ATTENDEE = l_Attendees_ROLE_ATTENDEE;
    	Attendees_ROLE_ORGANIZER = l_Attendees_ROLE_ORGANIZER;
    	Attendees_ROLE_PERFORMER = l_Attendees_ROLE_PERFORMER;
    	Attendees_ROLE_SPEAKER = l_Attendees_ROLE_SPEAKER;
    
    	Attendees_STATUS_NONE = l_Attendees_STATUS_NONE;
    	Attendees_STATUS_ACCEPTED = l_Attendees_STATUS_ACCEPTED;
    	Attendees_STATUS_DECLINED = l_Attendees_STATUS_DECLINED;
    	Attendees_STATUS_INVITED = l_Attendees_STATUS_INVITED;
    	Attendees_STATUS_TENTATIVE = l_Attendees_STATUS_TENTATIVE;
    	
    	/* Constants for Instances table */
    	Instances_CONTENT_URI = l_Instances_CONTENT_URI;
    	Instances_CALENDAR_ID = l_Instances_CALENDAR_ID;
    	Instances_ID = l_Instances_ID;
    	Instances_EVENT_ID = l_Instances_EVENT_ID;
    	Instances_TITLE = l_Instances_TITLE;
    	Instances_DESCRIPTION = l_Instances_DESCRIPTION;
    	Instances_BEGIN = l_Instances_BEGIN;
    	Instances_END = l_Instances_END;
    	Instances_EVENT_LOCATION = l_Instances_EVENT_LOCATION;
    	Instances_STATUS = l_Instances_STATUS;
    	Instances_START_MINUTE = l_Instances_START_MINUTE;
    	Instances_END_MINUTE = l_Instances_END_MINUTE;
	}
	
	/**
	 * Returns the class for a name in the $ form, such as
	 * android.provider.CalendarContract$Events, which Class.forName needs for nested classes. If
	 * the class is not found, it logs and returns null. Only ClassNotFoundException is caught, so
	 * other loading errors propagate out of the static initializer.
	 */
	private static final Class<?> resolveClass(final String canonicalName)
	{
		Class<?> clazz = null;
	
		try 
		{
			clazz = Class.forName(canonicalName);
		} 
		catch (ClassNotFoundException e) 
		{
			Log.e(TAG, String.format("resolveClass() - Class not found: %s", canonicalName));
		}		
	
		return clazz;
	}
	
	/**
	 * Returns the public static Uri field of that name from clazz. defaultValue is returned
	 * instead when clazz is null, the field is absent or not public, its declared type is not
	 * exactly Uri, it is not static, or the read throws.
	 */
	private static final Uri getStaticUri(final Class<?> clazz, final String field, final Uri defaultValue)
	{
		Uri uri = defaultValue; 
		
		try 
		{
			// A null class skips the lookup without logging; only exceptions reach the log.
			if(clazz != null)
			{
				// getField searches public fields, including ones inherited from superclasses and
				// implemented interfaces, unlike the getDeclaredField lookup in the static block.
				Field staticField = clazz.getField(field);
				if(staticField.getType() == Uri.class && Modifier.isStatic(staticField.getModifiers()))
					uri = (Uri)staticField.get(null);
			}
		} 
		catch (Exception e) 
		{
			// Any exception from the lookup or the read ends here, and the default is returned.
			Log.e(TAG, String.format("getStaticUri() - No such static field: %s.%s. Use default value [%s]", clazz, field, defaultValue));
		}
		return uri;
	}
	
	/**
	 * Same lookup rules as getStaticUri, applied to String constants such as column names.
	 */
	private static final String getStaticString(final Class<?> clazz, final String field, final String defaultValue)
	{
		String value = defaultValue; 
		
		try 
		{
			if(clazz != null)
			{
				Field staticField = clazz.getField(field);
				// A field that is not static, or whose type is not exactly String, leaves value
				// unchanged with no log entry. A static String field holding null is returned as
				// null.
				if(staticField.getType() == String.class && Modifier.isStatic(staticField.getModifiers()))
					value = (String)staticField.get(null);
			}
		} 
		catch (Exception e) 
		{
			Log.e(TAG, String.format("getStaticString() - No such static field: %s.%s. Use default value [%s]", clazz, field, defaultValue));
		}
		return value;
	}
	
	/**
	 * Same lookup rules as getStaticUri, applied to int constants such as status and relationship
	 * codes.
	 */
	private static final int getStaticInt(final Class<?> clazz, final String field, final int defaultValue)
	{
		int value = defaultValue; 
		
		try 
		{
			if(clazz != null)
			{
				Field staticField = clazz.getField(field);
				// Only a declared int type passes, so a long or Integer field of the same name
				// keeps the default.
				if(staticField.getType() == Integer.TYPE && Modifier.isStatic(staticField.getModifiers()))
					value = staticField.getInt(null);
			}
		} 
		catch (Exception e) 
		{
			Log.e(TAG, String.format("getStaticInt() - No such static field: %s.%s. Use default value [%d]", clazz, field, defaultValue));
		}
		// Returns either the value read from the platform or the caller's default, never a partly
		// updated value.
		return value;
	}
}
