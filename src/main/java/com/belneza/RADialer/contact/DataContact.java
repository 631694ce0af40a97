/*
 * Loads one contact's detail rows (phones, emails, events, IM handles, notes, postal addresses and
 * organizations) from the Android contacts provider into plain holder objects, and offers static
 * lookups for single phone or email values, display names, name existence and contact photos. An
 * instance is bound to a context and contact ID at construction, and refreshListData fills every
 * list by querying the Data table once per kind. The seven lists are created once and then only
 * cleared and refilled, so a list handed out by a getter is the same object that later refreshes
 * empty and repopulate. Every row-loading query binds the contact ID to a "?" and matches the kind
 * by an inlined MIME type literal.
 */
package com.belneza.RADialer.contact;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;

import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.belneza.RADialer.R;
import com.belneza.RADialer.jni.ax.AxLog;
import com.belneza.RADialer.ui.mainscreen.DetailContactScreen;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class DataContact
{
	/**
	 * Origin tags stored in the dataWhere field of phone and email items; this class assigns only
	 * DATA_IN_CONTACT and DATA_IN_RECENT.
	 */
	public static final int	DATA_IN_CONTACT		= 0;
	public static final int	DATA_IN_BUDDY		= 1;
	public static final int	DATA_IN_DIRECTORY	= 2;
	public static final int	DATA_IN_RECENT		= 3;

	/**
	 * Positions into PHONE_SUMMARY_PROJECTION, set in the constructor: 0 and 1 are both Data._ID,
	 * 2 number, 3 type, 4 label, 5 primary flag. Reordering that projection requires changing
	 * these values too.
	 */
	private final int		SUMMARY_CONTACT_ID_COLUMN_INDEX;
	private final int		SUMMARY_PHONE_DATA_ID_COLUMN_INDEX;
	private final int		SUMMARY_PHONE_NUMBER_COLUMN_INDEX;
	private final int		SUMMARY_PHONE_TYPE_ID_COLUMN_INDEX;
	private final int		SUMMARY_PHONE_LABEL_ID_COLUMN_INDEX;
	private final int		SUMMARY_PHONE_PRIMARY_ID_COLUMN_INDEX;

	/**
	 * Data._ID appears twice so that position 1 can serve as the row id while positions 2 to 5
	 * line up with the index fields above; the other projections keep the same two-id prefix,
	 * though their readers look columns up by name.
	 */
	public static String[]	PHONE_SUMMARY_PROJECTION	= new String[] { Data._ID, Data._ID, Phone.NUMBER, Phone.TYPE,
			Phone.LABEL, Phone.IS_PRIMARY				};

	public static String[]	EMAIL_SUMMARY_PROJECTION	= new String[] { Email._ID, Email._ID, Email.DATA, Email.TYPE };

	public static String[]	EVENT_SUMMARY_PROJECTION	= new String[] { Event._ID, Event._ID, Event.TYPE, Event.START_DATE };

	public static String[]	IM_SUMMARY_PROJECTION		= new String[] { Im._ID, Im._ID, Im.PROTOCOL, Im.DATA };

	public static String[]	NOTE_SUMMARY_PROJECTION		= new String[] { Note._ID, Note._ID, Note.NOTE };

	public static String[]	POSTAL_SUMMARY_PROJECTION	= new String[] { Data._ID, Data._ID, StructuredPostal.TYPE,
			StructuredPostal.STREET, StructuredPostal.CITY, StructuredPostal.COUNTRY, StructuredPostal.POSTCODE,
			StructuredPostal.REGION, StructuredPostal.FORMATTED_ADDRESS			};

	public static String[]	ORGANIZATION_SUMMARY_PROJECTION	= new String[] { Organization._ID, Organization._ID,
	        Organization.TYPE, Organization.COMPANY, Organization.JOB_DESCRIPTION };

	/**
	 * The contact ID is bound at query time through the single placeholder; the MIME type is
	 * concatenated in as a quoted literal, which restricts Data rows to one kind.
	 */
	private final String	PHONE_SUMMARY_SELECTION		= Data.CONTACT_ID + "= ? AND " + Data.MIMETYPE + " = '"
																+ Phone.CONTENT_ITEM_TYPE + "'";

	private final String	EMAIL_SUMMARY_SELECTION		= Data.CONTACT_ID + "= ? AND " + Data.MIMETYPE + " = '"
																+ Email.CONTENT_ITEM_TYPE + "'";

	private final String	EVENT_SUMMARY_SELECTION		= Data.CONTACT_ID + "= ? AND " + Data.MIMETYPE + " = '"
																+ Event.CONTENT_ITEM_TYPE + "'";

	private final String	IM_SUMMARY_SELECTION		= Data.CONTACT_ID + "= ? AND " + Data.MIMETYPE + " = '"
																+ Im.CONTENT_ITEM_TYPE + "'";

	private final String	NOTE_SUMMARY_SELECTION		= Data.CONTACT_ID + "= ? AND " + Data.MIMETYPE + " = '"
																+ Note.CONTENT_ITEM_TYPE + "'";

	private final String	POSTAL_SUMMARY_SELECTION	= Data.CONTACT_ID + "= ? AND " + Data.MIMETYPE + " = '"
																+ StructuredPostal.CONTENT_ITEM_TYPE + "'";

	private final String	ORGANIZATION_SUMMARY_SELECTION	= Data.CONTACT_ID + "= ? AND " + Data.MIMETYPE + " = '"
																+ Organization.CONTENT_ITEM_TYPE + "'";

	private static final String	CONTACT_SELECTION	= Contacts.DISPLAY_NAME + "= ?";
	/**
	 * Matches a Data row whose DATA1 equals the argument, limited to IM or email rows, so the same
	 * lookup finds a contact by either an IM handle or an email address.
	 */
	private static final String	IM_SELECTION	= Data.DATA1 + "= ? AND (" + Data.MIMETYPE + " = '" +
														Im.CONTENT_ITEM_TYPE+"'" +" OR "+ Data.MIMETYPE + " = '" +
														Email.CONTENT_ITEM_TYPE + "')";

	private static final String[]	IM_PROJECTION	= { Data.DISPLAY_NAME };

	private static final String[]	CONTACT_PROJECTION	= { Contacts._ID };

	/**
	 * Bound to the "?" of every per-contact selection; set only in the constructor.
	 */
	String				mContactID;

	/**
	 * One phone row of the contact; sphonetype holds the human-readable label resolved from itype.
	 */
	public static class CPhoneData
	{
		public int				id;
		public int				itype;
		public String			sphonetype;
		public String			sphone;
		public boolean			bIsPrimary;
		public int				dataWhere;

		public CPhoneData()
		{
		}

		public CPhoneData(int id, int itype, String sphonetype, String sphone, boolean bIsPrimary, int dataWhere)
		{
			super();
			this.id = id;
			this.itype = itype;
			this.sphonetype = sphonetype;
			this.sphone = sphone;
			this.bIsPrimary = bIsPrimary;
			this.dataWhere = dataWhere;
		}
	}

	/**
	 * One email row; bIsPrimary is not filled by createListEmailToContactID and keeps its default
	 * false there.
	 */
	public static class CEmailData
	{
		public int		id;
		public int		itype;
		public String	semailtype;
		public String	semail;
		public boolean	bIsPrimary;
		public int		dataWhere;

		public CEmailData()
		{
		}

		public CEmailData(int id, int itype, String semailtype, String semail, boolean bIsPrimary, int dataWhere)
		{
			super();
			this.id = id;
			this.itype = itype;
			this.semailtype = semailtype;
			this.semail = semail;
			this.bIsPrimary = bIsPrimary;
			this.dataWhere = dataWhere;
		}
	}

	public static class CEventData
	{
		public int		id;
		public int		itype;
		public String	seventtype;
		public String	sevent;
	}

	/**
	 * One IM row; itype holds the protocol code, not a type code.
	 */
	public static class CIMData
	{
		public int		id;
		public int		itype;
		public String	sIMtype;
		public String	sIM;
		public boolean	bInContact;

		public CIMData()
		{
		}

		public CIMData(int id, int itype, String sIMtype, String sIM, boolean bInContact)
		{
			super();
			this.id = id;
			this.itype = itype;
			this.sIMtype = sIMtype;
			this.sIM = sIM;
			this.bInContact = bInContact;
		}
	}

	public static class CNoteData
	{
		public int		id;
		public int		itype;
		public String	snote;
	}

	public static class CPostalData
	{
		public int		id;
		public int		itype;
		public String	spostalAddress;
		public String	sCity;
		public String	sStreet;
		public String	sCountry;
		public String	sState;
		public String	sZipCode;
		public String	spostaltype;
	}

	public static class COrganizationData
	{
		public int		id;
		public int		itype;
		public String	sorganizationtype;
		public String	scompany;
		public String	sjob;
	}

	/**
	 * Generic id/type/label/value holder; nothing in this class creates or fills one.
	 */
	public static class COtherData
	{
		public int		id;
		public int		itype;
		public String	sOthertype;
		public String	sother;

		public COtherData()
		{

		}

		public COtherData(int id, int itype, String sOthertype, String sother)
		{
			super();
			this.id = id;
			this.itype = itype;
			this.sOthertype = sOthertype;
			this.sother = sother;
		}

	}

	private Context	mContext;

	/**
	 * Phone and email lists are exposed only through getters; the rest are public fields that
	 * refer to the same objects as their getters.
	 */
	private List<CPhoneData>		listPhone;
	private List<CEmailData>		listEmail;
	public List<CEventData>			listEvent;
	public List<CIMData>			listIM;
	public List<CNoteData>			listNote;
	public List<CPostalData>		listPostal;
	public List<COrganizationData>	listOrganization;

	/**
	 * Only stores state and allocates empty lists; no query runs until refreshListData is called.
	 */
	public DataContact(Context _context, String sContactID)
	{
		SUMMARY_PHONE_LABEL_ID_COLUMN_INDEX = 4;
		SUMMARY_PHONE_TYPE_ID_COLUMN_INDEX = 3;
		SUMMARY_CONTACT_ID_COLUMN_INDEX = 0;
		SUMMARY_PHONE_DATA_ID_COLUMN_INDEX = 1;
		SUMMARY_PHONE_NUMBER_COLUMN_INDEX = 2;
		SUMMARY_PHONE_PRIMARY_ID_COLUMN_INDEX = 5;
		newAllList();
		mContext = _context;
		mContactID = sContactID;
	}

	/**
	 * Clears everything, then runs one provider query per data kind in sequence. type is forwarded
	 * only to the phone loader, where it decides the dataWhere tag. Each loader also clears its
	 * own list, so calling a loader alone is also repeatable.
	 */
	public void refreshListData(int type)
	{
		clearAllList();

		createListPhoneToContactID(type);
		createListEmailToContactID();
		createListEventToContactID();
		createListIMToContactID();
		createListNoteToContactID();
		createListPostalAddressToContactID();
		createListOrganizationToContactID();
	}

	/**
	 * Called once from the constructor; later refreshes reuse these objects rather than replacing
	 * them.
	 */
	private void newAllList()
	{
		listPhone = new ArrayList<CPhoneData>();
		listEmail = new ArrayList<CEmailData>();
		listEvent = new ArrayList<CEventData>();
		listIM = new ArrayList<CIMData>();
		listNote = new ArrayList<CNoteData>();
		listPostal = new ArrayList<CPostalData>();
		listOrganization = new ArrayList<COrganizationData>();
	}

	public void clearAllList()
	{
		listPhone.clear();
		listEmail.clear();
		listEvent.clear();
		listIM.clear();
		listNote.clear();
		listPostal.clear();
		listOrganization.clear();
	}
	
	/**
	 * Queries Data rows whose RAW_CONTACT_ID equals the given string and returns the cursor
	 * positioned before the first row, holding only the CONTACT_ID column; the caller owns the
	 * cursor and must close it.
	 */
	public static Cursor getContactIdByRawContactId(Context ctx, String contactId) {
		ContentResolver cr = ctx.getContentResolver();
		Cursor cursor = cr.query(Data.CONTENT_URI, new String[] { Data.CONTACT_ID }, Data.RAW_CONTACT_ID + " =? ",
				new String[] { String.valueOf(contactId) }, null);
		return cursor;
	}

	/**
	 * Fills listPhone from the contact's phone rows. Any exception, including one from a null
	 * cursor at getCount, ends the load with only the rows added so far, and the finally block
	 * closes the cursor in every case.
	 */
	private void createListPhoneToContactID(int type)
	{
		listPhone.clear();
		Cursor c = null;
		final String[] selectionArgs = new String[] { mContactID };
		try
		{
			c = mContext.getContentResolver().query(Data.CONTENT_URI, PHONE_SUMMARY_PROJECTION, PHONE_SUMMARY_SELECTION,
			        selectionArgs, null);
			if (c.getCount() > 0)
			{
				for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
				{
					CPhoneData item = new CPhoneData();
					item.id = c.getInt(SUMMARY_PHONE_DATA_ID_COLUMN_INDEX);

					// Type 0 is the provider's custom type, whose text lives in the LABEL column;
					// other codes map to a localized built-in label, with
					// R.string.undefinedTypeLabel passed as the fallback for a custom code.
					int itype = item.itype = c.getInt(SUMMARY_PHONE_TYPE_ID_COLUMN_INDEX);
					if (item.itype == 0)
					{
						item.sphonetype = c.getString(SUMMARY_PHONE_LABEL_ID_COLUMN_INDEX);
					}
					else
					{
						String stemp = Phone.getTypeLabel(mContext.getResources(), item.itype,
						        mContext.getString(R.string.undefinedTypeLabel)).toString();
						item.sphonetype = stemp;
					}

					item.sphone = c.getString(SUMMARY_PHONE_NUMBER_COLUMN_INDEX);

					// The provider stores IS_PRIMARY as an integer; any non-zero value counts as
					// primary, so 1 gives true and 0 gives false.
					int iIsPrimary = c.getInt(SUMMARY_PHONE_PRIMARY_ID_COLUMN_INDEX);
					item.bIsPrimary = iIsPrimary != 0 ? true : false;

					// Rows opened from the recent-calls detail screen are tagged DATA_IN_RECENT;
					// any other screen type, including the contact screen, yields DATA_IN_CONTACT.
					if (type == DetailContactScreen.TYPE_DETAIL_RECENT) {
						item.dataWhere = DATA_IN_RECENT;
					} else {
						item.dataWhere = DATA_IN_CONTACT;
					}


					listPhone.add(item);
				}
			}
		}
		catch (final Exception ex)
		{

		}
		finally
		{
			if (c != null)
				c.close();
		}
	}

	/**
	 * Returns the live list; it changes whenever refreshListData runs.
	 */
	public List<CPhoneData> getListPhoneData()
	{
		return listPhone;
	}
	
	public List<CEmailData> getListEmailData()
	{
		return listEmail;
	}

	/**
	 * Same query-and-iterate pattern as the phone loader, reading columns by name; the final type
	 * value comes from the Email.TYPE column, and the address comes from DATA1, which is the
	 * column Email.DATA names.
	 */
	private void createListEmailToContactID()
	{
		listEmail.clear();
		Cursor c = null;
		final String[] selectionArgs = new String[] { mContactID };
		try
		{
			c = mContext.getContentResolver().query(Data.CONTENT_URI, EMAIL_SUMMARY_PROJECTION, EMAIL_SUMMARY_SELECTION,
			        selectionArgs, null);
			if (c.getCount() > 0)
			{
				for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
				{
					CEmailData item = new CEmailData();

					item.id = c.getInt(c.getColumnIndex(Data._ID));
					int itype = item.itype = c.getInt(SUMMARY_PHONE_TYPE_ID_COLUMN_INDEX);

					int iType = item.itype = c.getInt(c.getColumnIndex(Email.TYPE));
					String stemp = Email.getTypeLabel(mContext.getResources(), iType,
					        mContext.getString(R.string.undefinedTypeLabel)).toString();
					item.semailtype = stemp;

					item.semail = c.getString(c.getColumnIndex(Data.DATA1));

					item.dataWhere = DATA_IN_CONTACT;
					listEmail.add(item);
				}
			}
		}
		catch (final Exception ex)
		{

		}
		finally
		{
			if (c != null)
				c.close();
		}
	}

	/**
	 * DATA1 and DATA2 of an event row are the start date and the event type; the date string is
	 * stored exactly as the provider returns it.
	 */
	private void createListEventToContactID()
	{
		listEvent.clear();
		Cursor c = null;
		final String[] selectionArgs = new String[] { mContactID };
		try
		{
			c = mContext.getContentResolver().query(Data.CONTENT_URI, EVENT_SUMMARY_PROJECTION, EVENT_SUMMARY_SELECTION,
			        selectionArgs, null);
			if (c.getCount() > 0)
			{
				for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
				{
					CEventData item = new CEventData();

					item.id = c.getInt(c.getColumnIndex(Data._ID));
					item.sevent = c.getString(c.getColumnIndex(Data.DATA1));
					int x = item.itype = c.getInt(c.getColumnIndex(Data.DATA2));
					// getTypeResource returns a string resource id, which is then resolved through
					// the context, so the label follows the device language.
					String stemp = mContext.getString(Event.getTypeResource(x));
					item.seventtype = stemp;

					listEvent.add(item);
				}
			}
		}
		catch (final Exception ex)
		{

		}
		finally
		{
			if (c != null)
				c.close();
		}
	}

	/**
	 * DATA5 of an IM row is the protocol code and DATA1 the handle; every item is marked
	 * bInContact because it came from this contact's rows.
	 */
	private void createListIMToContactID()
	{
		listIM.clear();
		Cursor c = null;
		final String[] selectionArgs = new String[] { mContactID };
		try
		{
			c = mContext.getContentResolver().query(Data.CONTENT_URI, IM_SUMMARY_PROJECTION, IM_SUMMARY_SELECTION,
			        selectionArgs, null);
			if (c.getCount() > 0)
			{
				for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
				{
					CIMData item = new CIMData();

					item.id = c.getInt(c.getColumnIndex(Data._ID));
					int x = item.itype = c.getInt(c.getColumnIndex(Data.DATA5));
					String stemp = Im.getProtocolLabel(mContext.getResources(), x,
					        mContext.getString(R.string.undefinedTypeLabel)).toString();
					item.sIMtype = stemp;

					item.sIM = c.getString(c.getColumnIndex(Data.DATA1));
					item.bInContact = true;

					listIM.add(item);
				}
			}
		}
		catch (final Exception ex)
		{

		}
		finally
		{
			if (c != null)
				c.close();
		}
	}

	/**
	 * Stores only the row id and the note text from DATA1; itype is left at 0.
	 */
	private void createListNoteToContactID()
	{
		listNote.clear();
		Cursor c = null;
		final String[] selectionArgs = new String[] { mContactID };
		try
		{
			c = mContext.getContentResolver().query(Data.CONTENT_URI, NOTE_SUMMARY_PROJECTION, NOTE_SUMMARY_SELECTION,
			        selectionArgs, null);
			if (c.getCount() > 0)
			{
				for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
				{
					CNoteData item = new CNoteData();

					item.id = c.getInt(c.getColumnIndex(Data._ID));
					item.snote = c.getString(c.getColumnIndex(Data.DATA1));

					listNote.add(item);
				}
			}
		}
		catch (final Exception ex)
		{

		}
		finally
		{
			if (c != null)
				c.close();
		}
	}

	/**
	 * For a postal row DATA4 is the street, DATA7 city, DATA8 region, DATA9 postcode, DATA10
	 * country and DATA1 the formatted address; any of these can be null when the field was never
	 * entered.
	 */
	private void createListPostalAddressToContactID()
	{
		listPostal.clear();
		Cursor c = null;
		final String[] selectionArgs = new String[] { mContactID };
		try
		{
			c = mContext.getContentResolver().query(Data.CONTENT_URI, POSTAL_SUMMARY_PROJECTION, POSTAL_SUMMARY_SELECTION,
			        selectionArgs, null);
			if (c.getCount() > 0)
			{
				for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
				{
					CPostalData item = new CPostalData();

					item.id = c.getInt(c.getColumnIndex(Data._ID));
					int x = item.itype = c.getInt(c.getColumnIndex(Data.DATA2));
					String stemp = StructuredPostal.getTypeLabel(mContext.getResources(), x, mContext.getString(R.string.undefinedTypeLabel))
					        .toString();
					item.spostaltype = stemp;

					item.sCity = c.getString(c.getColumnIndex(Data.DATA7));
					item.sStreet = c.getString(c.getColumnIndex(Data.DATA4));
					item.sCountry = c.getString(c.getColumnIndex(Data.DATA10));
					item.sState = c.getString(c.getColumnIndex(Data.DATA8));
					item.sZipCode = c.getString(c.getColumnIndex(Data.DATA9));
					item.spostalAddress = c.getString(c.getColumnIndex(Data.DATA1));

					listPostal.add(item);
				}
			}
		}
		catch (final Exception ex)
		{

		}
		finally
		{
			if (c != null)
				c.close();
		}
	}

	/**
	 * For an organization row DATA1 is the company name, DATA6 the job description and DATA2 the
	 * type code converted to a label.
	 */
	private void createListOrganizationToContactID()
	{
		listOrganization.clear();
		Cursor c = null;
		final String[] selectionArgs = new String[] { mContactID };
		try
		{
			c = mContext.getContentResolver().query(Data.CONTENT_URI, ORGANIZATION_SUMMARY_PROJECTION,
			        ORGANIZATION_SUMMARY_SELECTION, selectionArgs, null);
			if (c.getCount() > 0)
			{
				for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
				{
					COrganizationData item = new COrganizationData();

					item.id = c.getInt(c.getColumnIndex(Data._ID));
					int x = item.itype = c.getInt(c.getColumnIndex(Data.DATA2));
					String stemp = Organization.getTypeLabel(mContext.getResources(), x,
					        mContext.getString(R.string.undefinedTypeLabel)).toString();
					item.sorganizationtype = stemp;

					item.scompany = c.getString(c.getColumnIndex(Data.DATA1));
					item.sjob = c.getString(c.getColumnIndex(Data.DATA6));

					listOrganization.add(item);
				}
			}
		}
		catch (final Exception ex)
		{

		}
		finally
		{
			if (c != null)
				c.close();
		}
	}

	/**
	 * Returns the number of one phone row, but only if that row id belongs to contactID and is a
	 * phone row; a mismatch, no match or a null cursor returns null. Only the first matching row
	 * is read.
	 */
	public static String getPhoneNumber(Context context, String contactID, String id)
	{
		String selectPhoneNumber = Data.CONTACT_ID + "= ? AND " + Data.MIMETYPE + " = '" + Phone.CONTENT_ITEM_TYPE
		        + "' AND " + Data._ID + "=?";

		Cursor c = context.getContentResolver().query(Data.CONTENT_URI, new String[] { Data.DATA1 }, selectPhoneNumber,
		        new String[] { contactID, id }, null);

		String phoneNumber = null;
		if (c != null)
		{
			if (c.moveToFirst())
				phoneNumber = c.getString(0);
			c.close();
		}
		return phoneNumber;
	}

	/**
	 * Same lookup as getPhoneNumber for an email row: DATA1 holds the address, and null means no
	 * matching row or a null cursor.
	 */
	public static String getEmail(Context context, String contactID, String id)
	{
		String selectEmail = Data.CONTACT_ID + "= ? AND " + Data.MIMETYPE + " = '" + Email.CONTENT_ITEM_TYPE + "' AND "
		        + Data._ID + "=?";

		Cursor c = context.getContentResolver().query(Data.CONTENT_URI, new String[] { Data.DATA1 }, selectEmail,
		        new String[] { contactID, id }, null);

		String sEmail = null;
		if (c != null)
		{
			if (c.moveToFirst())
				sEmail = c.getString(0);
			c.close();
		}
		return sEmail;
	}

	public List<CEventData> getListEventData()
    {
	    return listEvent;
    }

	public List<CIMData> getListIMData()
    {
	    return listIM;
    }

	public List<CNoteData> getListNoteData()
	{
		return listNote;
	}

	public List<CPostalData> getListPostalData()
    {
	    return listPostal;
    }

	public List<COrganizationData> getListOrganizationData()
    {
	    return listOrganization;
    }

	/**
	 * Looks up the display name of the contact owning the first IM or email row whose DATA1 equals
	 * uri. Returns the empty string when either argument is null, nothing matches, or the query
	 * fails; failures are logged rather than thrown.
	 */
	public static String getContactNameByUri(Context context,String uri) {
		String sName = "";
		if (uri == null) {
			return sName;
		}
		if (context == null) {
			return sName;
		}

		String[] selectionArgs = new String[] { uri };
		Cursor c = null;
		try {
			c = context.getContentResolver().query(Data.CONTENT_URI, IM_PROJECTION, IM_SELECTION, selectionArgs, null);
			// With several matching rows, which contact's name is returned depends on the
			// provider's row order, since no sort order is given.
			if (c.getCount() > 0) {
				c.moveToFirst();
				sName = c.getString(c.getColumnIndex(Data.DISPLAY_NAME));
			}
		} catch (final Exception ex) {
			AxLog.d("DataContact.getContactNameByIM: Exception = " + ex.toString());
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return sName;
	}

	/***
	 * Check if the provided string exists in the local Android device contact
	 * list.
	 */
	public static boolean isContactItemInLocalContact(Context context, String name) {
		// Matches DISPLAY_NAME exactly through a bound argument, so "Ann" does not match "Ann
		// Lee"; a null context returns false without querying, and a failed query is logged and
		// also yields false.
		boolean found = false;

		if (context == null) {
			return found;
		}

		String[] selectionArgs = new String[] { name };
		Cursor c = null;
		try {
			c = context.getContentResolver().query(Contacts.CONTENT_URI, CONTACT_PROJECTION,
					CONTACT_SELECTION, selectionArgs, null);
			if (c.getCount() > 0) {
				found = true;
			}
		} catch (final Exception ex) {
			AxLog.d("DataContact.getContactNameByIM: Exception = " + ex.toString());
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return found;
	}

	/**
	 * This method tries to retrieve the contact image for a given contact.
	 * 
	 * takes the activity context and the contact id passed in and returns a
	 * bitmap.
	 * 
	 */

	public static Bitmap getBitmapFromContactID(Activity activity, long contactID) throws FileNotFoundException
	{

		// input stays null when the cursor has no row or the PHOTO blob is null, and in either
		// case it is passed to the decoder as is.
		InputStream input = null;
		Cursor cursor = null;

		final Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactID);
		// The photo sub-directory of a contact URI exposes the stored thumbnail blob, so the photo
		// is read with one cursor query and no stream opened on the provider.
		final Uri photoUri = Uri.withAppendedPath(uri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);

		try
		{
			// fetch the thumbnail
			final String[] projection = { ContactsContract.Contacts.Photo.PHOTO };

			cursor = activity.getContentResolver().query(photoUri, projection, null, null, null);
			
			// A null cursor returns null immediately; the finally block still runs but has nothing
			// to close.
			if (cursor == null)
			{
				return null;
			}

			if (cursor.moveToFirst())
			{
				// The blob is copied out of the cursor before the finally block closes it, so
				// decoding after the try block does not touch the closed cursor.
				final byte[] data = cursor.getBlob(0);

				if (data != null)
				{
					input = new ByteArrayInputStream(data);
				}
			}
		}
		catch (final Exception ex)
		{
			AxLog.d("DataContact.getBitmapFromContactID: Exception = " + ex.toString());
		}
		finally
		{
			if (cursor != null) {
				cursor.close();			
			}		
		}

		// Decoding happens after the cursor is closed; the decoder works on the in-memory byte
		// array, or receives null when no photo data was found.
		return BitmapFactoryInstrumentation.decodeStream(input);
	}
}
