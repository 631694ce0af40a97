/*
 * Shows one directory user's details as a tappable list, and turns taps into a call, an email, or
 * adding the user to the device contacts. onCreate loads the entry named by the "_id" intent extra
 * through DirectoryDatabase into both the data array and the per-field strings, and finishes at
 * once when no id is given. onResume rebuilds the list from the non-empty fields plus the
 * add-to-contacts rows. The adapter keeps, for each row, a slot index into data, ENTRY_TITLES and
 * ENTRY_ICONS, and onItemClick dispatches on that slot. A new contact is created through the
 * database and confirmed by a dialog; for an existing contact, a picker's result opens the editor
 * prefilled by setDataToIntent.
 */
package com.belneza.RADialer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belneza.RADialer.dialog.DialogManager;
import com.belneza.RADialer.jni.transmgr.DirectoryUserEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * A detail list of a directory user selected from Company Directory
 * 
 */
public class DirectoryUserEntryDetail extends RADActivity implements AdapterView.OnItemClickListener{
  
  ListView lvEntries;
  /**
   * These slot numbers index data, ENTRY_TITLES and ENTRY_ICONS alike, so all three must keep the
   * same order and STRING_ARRAY_LENGTH entries.
   */
  private static final int USER_ID_INDEX = 0;
  private static final int FULL_NAME_INDEX = 1;
  private static final int EXTENSION_NUM_INDEX = 2;
  private static final int WORK_NUM_INDEX = 3;
  private static final int EMAIL_INDEX = 4;
  private static final int CELL_NUM_INDEX = 5;
  private static final int HOME_NUM_INDEX = 6; 
  private static final int ADD_TO_CONTACTS_INDEX = 7;
  private static final int ADD_TO_EXIST_CONTACTS_INDEX = 8;
  private static final int STRING_ARRAY_LENGTH = 9;
  
  /**
   * Values by slot. addData turns null into "", so the emptiness check in
   * initDataForListViewByIndex hides missing fields. Slots 7 and 8 are never filled and stay null,
   * which is what makes bindView hide the value text on the two add rows.
   */
  private String[] data; 
  
  /**
   * -1 marks the user id and full name slots, which have no title and never reach the list.
   */
  private static final int[] ENTRY_TITLES = { -1, -1, R.string.directory_user_entry_extension_title,R.string.directory_user_entry_work_title,
    R.string.directory_user_entry_email_title, R.string.directory_user_entry_mobile_title, 
    R.string.directory_user_entry_home_title, R.string.add_to_contacts_button, R.string.add_to_exiting_contacts_button };
  private static final int[] ENTRY_ICONS = {-1, -1,
 	   android.R.drawable.sym_action_call,
 	   android.R.drawable.sym_action_call,
 	   android.R.drawable.sym_action_email,
 	   android.R.drawable.sym_action_call,	
 	   android.R.drawable.sym_action_call,
 	   android.R.drawable.ic_menu_add,
 	   android.R.drawable.ic_menu_add};
 
  /**
   * Copies of the entry's fields used by setDataToIntent and addContact, where "" stands for a
   * missing value.
   */
  private String displayName = "";
  private String extensionNumber = "";
  private String workNumber = "";
  private String mobileNumber = "";
  private String homeNumber ="";
  private String email ="";
  private int rawContactID;
  
  DirectoryDatabase directoryDatabase;
  /**
   * These ids must equal the case labels 0 and 1 in onCreateDialog, which are written as literals.
   */
  public DirectoryUserEntryDetail() {
	  DIALOG_ADD_CONTACT = 0;
	  DIALOG_DELETED_CONTACT = 1;
  }
  
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		CrashHandler.Install();
		super.onCreate(savedInstanceState);
		
		// Loading comes before setContentView, so with no id the activity finishes without
		// inflating a layout, and the return keeps the view lookups below from running.
		boolean bResult = initDataArray();
		if (bResult == false) {
			finish ();
			return;
		}
		setContentView(R.layout.directory_user_entry_layout);

		TextView tvFullName = (TextView) findViewById(R.id.dir_user_entry_fullname);
		tvFullName.setText(data [FULL_NAME_INDEX]);
		lvEntries = (ListView) findViewById(R.id.dir_user_entry_list_view);
		
		lvEntries.setOnItemClickListener(this);
	}
  @Override
  protected void onResume() {
  	super.onResume();
  	// Rebuilding on every resume re-runs the contacts name query, so the add-to-existing row
  	// follows contact changes made in other activities.
  	initListView();
  }
  @Override
  protected void onDestroy() {
  	super.onDestroy();
  	// not opened when the activity was finished without an entry id
  	if (directoryDatabase != null) {
  		directoryDatabase.close();
  	}
  }
  
  private void initListView() {
  	ArrayList <String> entryValues = new ArrayList<String> ();
  	ArrayList <Integer> index = new ArrayList <Integer> ();
		initDataForListView(entryValues, index);

		UserEntryAdapter adapter = new UserEntryAdapter(this, entryValues, index);
    lvEntries.setAdapter(adapter);
  }
	private boolean initDataArray() {
		boolean bResult = false;
		data = new String[STRING_ARRAY_LENGTH];
	  Intent intent = getIntent();
   
	  // -1 is the default when the extra is absent and is treated as "no entry".
	  long id = intent.getLongExtra("_id", -1);
	  if (id != -1) {
	  	directoryDatabase = DirectoryDatabase.getInstance(this);
  	
	  	DirectoryUserEntry entry = directoryDatabase.getDirectoryUserEntryById(id);
	  	addData(USER_ID_INDEX, entry.getUserId());		
			addData(FULL_NAME_INDEX, entry.getFullName());
			addData(EXTENSION_NUM_INDEX, entry.getDirNum());
			addData(WORK_NUM_INDEX, entry.getEnterpriseNum());
			addData(EMAIL_INDEX, entry.getEmail());
			addData(CELL_NUM_INDEX, entry.getCellNum());
			addData(HOME_NUM_INDEX, entry.getHomeNum());
			displayName = entry.getFullName();
			extensionNumber = entry.getDirNum();
			workNumber = entry.getEnterpriseNum();
			mobileNumber = entry.getCellNum();
			homeNumber = entry.getHomeNum();
			email = entry.getEmail();
			
			bResult = true;
	  }
	  return bResult;
	}
	
	/**
	 * The call order fixes the row order: extension, work, mobile, home, email, then the two add
	 * rows. This differs from slot order, where email comes before mobile.
	 */
	private void initDataForListView(List <String> entryValues, List<Integer> entryIndex) {
		initDataForListViewByIndex(entryValues, entryIndex, EXTENSION_NUM_INDEX);
		initDataForListViewByIndex(entryValues, entryIndex, WORK_NUM_INDEX);
		initDataForListViewByIndex(entryValues, entryIndex, CELL_NUM_INDEX);
		initDataForListViewByIndex(entryValues, entryIndex, HOME_NUM_INDEX);
		initDataForListViewByIndex(entryValues, entryIndex, EMAIL_INDEX);
		initDataForListViewByIndex(entryValues, entryIndex, ADD_TO_CONTACTS_INDEX );
		initDataForListViewByIndex(entryValues, entryIndex, ADD_TO_EXIST_CONTACTS_INDEX );
	}
	
	private void initDataForListViewByIndex(List<String> entryValues,List<Integer> entryIndex, int index) {
		// Phone and email slots show only when non-empty. The add row always shows. The
		// add-to-existing row shows only when a contact with the same display name exists. Its
		// data slot is null, so isEmpty is true and the check falls through to the contacts query.
		if (!TextUtils.isEmpty(data[index]) || 
				index == ADD_TO_CONTACTS_INDEX || 
				(index == ADD_TO_EXIST_CONTACTS_INDEX && shouldShowAddToExistContactsMenu ())) {
      entryValues.add(data[index]);
      entryIndex.add(index);
    }
	}

	private void addData(int index, String value) {
		data[index] = value == null ? "" : value;
	}

  private class UserEntryAdapter extends BaseAdapter {
    private ArrayList<String> mListEntries;
   
    /**
     * Parallel to mListEntries: row i shows value mListEntries[i] in slot mEntryTitleIndex[i].
     */
    private ArrayList<Integer> mEntryTitleIndex;
    private Context mContext;
    public UserEntryAdapter(Context c, ArrayList<String> list, ArrayList<Integer>  entryTitleIndex) {
      mListEntries = list;
      mContext = c;
      mEntryTitleIndex = entryTitleIndex;
    }
    
		public int getCount() {
      return mListEntries.size();
    }

    public Object getItem(int position) {
      return mListEntries.get(position);
    }
    
    public int getItemEntryIndex(int position) {
    	return mEntryTitleIndex.get(position);
    }

    /**
     * Every row reports id 0; onItemClick works from the position instead.
     */
    public long getItemId(int _id) {
      return 0;
    }
    
    /**
     * Recycled views are rebound in full. Every slot that reaches the list has a title and an
     * icon, so each bind overwrites both, and value visibility is reset each time.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
      View v;

      // Reuse a View if we get one, otherwise create a new one.
      if (convertView != null) {
        v = convertView;
      }
      else {
        v = newView(parent);
      }

      // Set up the the View.
      bindView(v, position);

      return v;
    }
    
    private View newView(ViewGroup parent) {
      return ((LayoutInflater) mContext.getSystemService(
          Context.LAYOUT_INFLATER_SERVICE)).inflate(
              R.layout.directory_user_entry_list_item_view, parent, false);
    }
    
    private void bindView(View view, int position) {
      ImageView ivEntryIcon = (ImageView) view.findViewById(R.id.dir_entry_icon);
      TextView tvEntryTitle = (TextView) view.findViewById(R.id.dir_entry_title);
      TextView tvEntryValue = (TextView) view.findViewById(R.id.dir_entry_value);
      
      int index = mEntryTitleIndex.get(position);
      Integer resId = ENTRY_TITLES[index];
      if (resId != -1) {
      	tvEntryTitle.setText(resId);
      }

      String data = mListEntries.get(position);
      // Only the two add rows carry null, so they show just their title and icon.
      if (data == null) {
      	tvEntryValue.setVisibility(View.GONE);
      } else {
        tvEntryValue.setText(data);
      	tvEntryValue.setVisibility(View.VISIBLE);
      }

      resId = ENTRY_ICONS[index];
      if (resId != -1) {
        ivEntryIcon.setImageResource(ENTRY_ICONS[index]);
      }
    }   
  }
 

	/**
	 * Sends an email, adds the user to contacts or dials the number, depending on the clicked entry.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The cast holds because initListView only ever sets a UserEntryAdapter on this list.
		UserEntryAdapter adapter = ((UserEntryAdapter)parent.getAdapter());
  	int index = adapter.getItemEntryIndex(position);
  	// Dispatch uses the slot rather than the position, because positions shift when fields are
  	// empty. For example, with no extension number, position 0 is the work number.
  	if (index == EMAIL_INDEX) {
  		sendEmail((String)adapter.getItem(position));
  	}
  	else if (index == ADD_TO_CONTACTS_INDEX) {
			addToContacts();
  	}
  	else if (index == ADD_TO_EXIST_CONTACTS_INDEX) {
  		addToExistContacts();
		}
		else if (index == EXTENSION_NUM_INDEX || 
				index == HOME_NUM_INDEX || 
				index == CELL_NUM_INDEX || 
				index == WORK_NUM_INDEX) 
		{
  		call((String)adapter.getItem(position));
		}		
	}
	
	/**
	 * Send an email by calling a activity let user select from various e-mail programs .
	 * @param email
	 */
	private void sendEmail(String email){
 		Intent in = new Intent(Intent.ACTION_SEND);
  	in.setType("plain/text");
  	// EXTRA_EMAIL takes a String array, hence the one-element array around the single address.
  	in.putExtra(android.content.Intent.EXTRA_EMAIL,new String[] {email});
  	startActivity(in);
	}
	/**
	 * Dialing a phone number.
	 * @param phoneNumber
	 */
	private void call(String phoneNumber) {
		RegisterService.getService().getUIEngine().makeCall(phoneNumber);
	}
	/**
	 * Check for the existent of similar display name in contact.
	 * @return true if display name exists.
	 */
	private boolean shouldShowAddToExistContactsMenu (){
		
		// With no % in the argument, LIKE matches the whole display name, though any % or _ inside
		// the name act as wildcards.
		String selection = ContactsContract.Contacts.DISPLAY_NAME + " like ? ";
  	ContentResolver contentResolver = getContentResolver();
  	 Cursor contactList = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, selection, new String[] {displayName}, null); 
    
  	 boolean bResult = false;
  	 // A null cursor leaves the result false, so the add-to-existing row stays hidden.
  	 if (contactList != null) {
  		 if (contactList.moveToFirst())
  		 {
  			bResult = true;
  		 }
  		contactList.close();
  	 }
  	 return bResult;
  
	}
	
	/**
	 * Creating new contact items.
	 */
	private void addToContacts (){
		
        // On success the list is rebuilt before the dialog, since a contact with this name now
        // exists and the add-to-existing row can appear.
        if (addContact() == true)
        {
        	
        	initListView();
        	showDialog(DIALOG_ADD_CONTACT);
        }
		
	}
	private void addToExistContacts (){
		
		Intent contactPickerIntent = new Intent(Intent.ACTION_PICK,
				ContactsContract.Contacts.CONTENT_URI);
		// Request code 1 is the only one onActivityResult acts on. The editor started from the
		// success dialog uses 2 and its result is ignored.
		startActivityForResult(contactPickerIntent, 1);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK together with request code 1 does anything; every other result falls
		// through.
		switch (resultCode) {

		case RESULT_OK:
			// Check for which chooser activity the request was 
			switch (requestCode) {
			case 1:
				Uri result = data.getData();
				// The last path segment of the picked contact's URI is taken as its numeric id.
				// The editor is then opened on Contacts.CONTENT_URI with that id, prefilled with
				// this user's fields.
				String id = result.getLastPathSegment();
				Intent intent = new Intent(Intent.ACTION_EDIT);
				intent.setData(
						ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(id)) );
				setDataToIntent(intent);
				startActivity(intent);
				break;
			}
			break;
		case RESULT_CANCELED:
			break;
		default:
			break;
		}

	}
		
	/**
	 * Each field is added only when non-empty. The extension goes in the secondary phone slot,
	 * labelled with the extension title text. The work number goes in the primary slot as
	 * TYPE_WORK, and the mobile number in the tertiary slot as TYPE_MOBILE.
	 */
	public void setDataToIntent(Intent mIntent)
	{
		if (!email.equalsIgnoreCase(""))
			mIntent.putExtra(android.provider.ContactsContract.Intents.Insert.EMAIL,
					email);
		
		if (!extensionNumber.equalsIgnoreCase(""))
		{
			mIntent.putExtra(android.provider.ContactsContract.Intents.Insert.SECONDARY_PHONE,
				extensionNumber);
			mIntent.putExtra(android.provider.ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE,
					getText(R.string.directory_user_entry_extension_title));
		}
		
		if (!workNumber.equalsIgnoreCase(""))
		{
			mIntent.putExtra(android.provider.ContactsContract.Intents.Insert.PHONE,
				workNumber);
			mIntent.putExtra(android.provider.ContactsContract.Intents.Insert.PHONE_TYPE,
					android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
		}
		
		if (!mobileNumber.equalsIgnoreCase(""))
		{
			mIntent.putExtra(android.provider.ContactsContract.Intents.Insert.TERTIARY_PHONE,
				mobileNumber);
			mIntent.putExtra(android.provider.ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE,
					android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
		}
		
		if (!homeNumber.equalsIgnoreCase(""))
		{
			// The three phone slots are taken, so the home number goes in as a data row.
			ContentValues homeRow = new ContentValues();
			homeRow.put(android.provider.ContactsContract.Data.MIMETYPE,
					android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
			homeRow.put(android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER, homeNumber);
			homeRow.put(android.provider.ContactsContract.CommonDataKinds.Phone.TYPE,
					android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_HOME);
			ArrayList<ContentValues> rows = new ArrayList<ContentValues>();
			rows.add(homeRow);
			mIntent.putParcelableArrayListExtra(android.provider.ContactsContract.Intents.Insert.DATA, rows);
		}
	}


	private final int DIALOG_ADD_CONTACT;
	private final int DIALOG_DELETED_CONTACT;
	public boolean addContact()
	{
		// The returned raw contact id is kept for the dialog's edit button; zero or negative
		// counts as failure.
		rawContactID = directoryDatabase.addOneContact(displayName, extensionNumber, workNumber,  email, mobileNumber, homeNumber, "", "");
		if (rawContactID <= 0) 
			return false;
		// Runs only after a successful add.
		directoryDatabase.separateContactsSimilarDisplayName();
		return true;
	}
	/** Create Dialog.
	 * id: type of dialog need Display
	 * */
	@Override
  protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		// The literals 0 and 1 must stay in step with the ids set in the constructor.
		switch (id) {
		case 0: // DIALOG_ADD_CONTACT
			dialog = createDialogAddContact();
			break;
		case 1: // DIALOG_DELETED_CONTACT
			dialog = dialogDeletedContact();
			break;
		}
		return dialog;
	}

	/**
	 *	create dialog for adding a contact to Contact list
	 */
	private Dialog createDialogAddContact() {
		 
			AlertDialog dialog = new AlertDialog.Builder(this)
          .setTitle(R.string.add_to_contacts_button)
          .setMessage(R.string.add_contact_successful)
                          .setCancelable(true)
                          .setOnKeyListener(new DialogInterface.OnKeyListener()
                          {									// don't let back key dismiss the dialog
                                @Override
                                public boolean onKey(DialogInterface dialog,int keyCode,KeyEvent event) {
                                      if (keyCode == KeyEvent.KEYCODE_BACK)
                                          return true;
                                      return false;
                                }
                          })
                          .setPositiveButton(R.string.edit_contact_button, new DialogInterface.OnClickListener() {          
				                    @Override
				                    public void onClick(DialogInterface dialog, int whichButton) {
				                            
				                    	// A positive id opens that raw contact in the editor under
				                    	// request code 2. Otherwise the deleted-contact notice is
				                    	// shown instead.
				                    	if (rawContactID > 0)
				                    	{
				                    		Intent intentEdit = new Intent(Intent.ACTION_EDIT);                   		
				                    		Uri uri = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI,rawContactID);
				                    		intentEdit.setData(uri);
				                    		startActivityForResult(intentEdit, 2);
				                    	}
				                    	else
				                    		showDialog(DIALOG_DELETED_CONTACT);                    	 
				                    }                       
				                }) 
                        .setNegativeButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {          
				                    @Override
				                    public void onClick(DialogInterface dialog, int whichButton) {
				                            // User clicked  button.
				                    	
				                    }                       
				                })                                
			                  .create();
			// The dialog is registered with DialogManager as well as returned to onCreateDialog.
			DialogManager.getInstance().addDialog(dialog);
			return dialog;
	}

	/**
		* dialog Notification: "Your created contact record has been deleted"
		*/
	private Dialog dialogDeletedContact() {

			AlertDialog dialog = new AlertDialog.Builder(this)
                          .setTitle(R.string.delete_contact_notification)
                                  .setCancelable(true)
                                  .setOnKeyListener(new DialogInterface.OnKeyListener()
                                  {
                                        @Override
                                       public boolean onKey(DialogInterface dialog,int keyCode,KeyEvent event) {
                                                  // As in the add dialog, the back key is swallowed,
                                                  // leaving the button to dismiss the notice.
                                                  if (keyCode == KeyEvent.KEYCODE_BACK)
                                                      return true;
                                                  return false;
                                        }
                                  })
                                  .setNegativeButton(R.string.alert_dialog_cancel_ok, new DialogInterface.OnClickListener() {          
		                            @Override
		                            public void onClick(DialogInterface dialog, int whichButton) {
		                            	
		                            }                       
		                        })   
                                  .create();
			DialogManager.getInstance().addDialog (dialog);
			return dialog;
	}
	
}
