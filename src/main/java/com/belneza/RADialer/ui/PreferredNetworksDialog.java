/*
 * Shows a dialog for picking which known Wi-Fi networks the connection manager should prefer, or
 * "any network". createDialog builds the AlertDialog and inflates the layout. getAdapter lazily
 * loads the saved configurations and selected ids into parallel name and checked arrays, and the
 * adapter draws a checkbox row for each one. Checkbox changes update both the adapter's copy and
 * this object's array through MultiChoiceClickListener. On Save, onClick maps the checked names
 * back to configuration UIDs, or saves null for "any".
 */
package com.belneza.RADialer.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.belneza.RADialer.R;
import com.belneza.RADialer.RegisterService;
import com.belneza.RADialer.jni.commmgr.ConnectionConfiguration;

import java.util.ArrayList;

public class PreferredNetworksDialog implements DialogInterface.OnClickListener{
	
	private Activity mContext;
	private ArrayList<ConnectionConfiguration> data = null;
	private int id;

	/**
	 * Parallel to items and data by index: checkedItems[i] says whether data.get(i) is selected.
	 */
	private boolean[] checkedItems = null;
	CharSequence[] items = null; 
	
	public AlertDialog mDialog = null;
	private boolean mAnyIsChecked = false;
	
	PreferredNetworksDialog(Activity context, int id){
		this.mContext = context;
		this.id = id;
	}
	
	
	/**
	 * The same object serves as the click listener for both buttons and as the owner of the
	 * adapter, so its state ties the buttons to the list.
	 */
	public static AlertDialog createDialog(Activity context, int id){
		
		final PreferredNetworksDialog alert = new PreferredNetworksDialog(context, id);
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getResources().getString(R.string.settings_wifi_title));
		builder.setPositiveButton(R.string.save, alert);
		builder.setNegativeButton(R.string.close, alert);
		alert.mDialog = builder.create();	
		
		final LinearLayout view = (LinearLayout)View.inflate(context, R.layout.preferred_network, null);
		
		final ListView listView = (ListView)view.findViewById(R.id.preferred_network_list_view);
		listView.setAdapter(alert.getAdapter());
		
		final RadioButton anyNetworkOption = (RadioButton)view.findViewById(R.id.any_network_option);
		final RadioButton preferredNetworkOption = (RadioButton)view.findViewById(R.id.preferred_network_option);
		anyNetworkOption.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				if(isChecked)
					alert.setAnyIsChecked(true);
				else
					alert.setAnyIsChecked(false);
				
				// Turning on "any" disables the list, and turning it off enables it again, so the
				// two choices stay exclusive.
				listView.setEnabled(!isChecked);
				
			}
		});
		
		// The initial radio state comes from the saved setting, not from the checked networks.
		final boolean isAny = RegisterService.getService().getComManager().isAnyPreferredNetwork();
		anyNetworkOption.setChecked(isAny);
		
		if(preferredNetworkOption != null && !isAny)
			preferredNetworkOption.setChecked(true);
		
		// Set explicitly because setChecked(false) on an unchecked button does not fire the
		// listener.
		alert.setAnyIsChecked(isAny);
		listView.setEnabled(isAny ? false : true);
		
		alert.mDialog.setView(view);
		return alert.mDialog;
	}


	@Override
	public void onClick(DialogInterface dialog, int which) {
        if(which == AlertDialog.BUTTON_POSITIVE){
        	if(mAnyIsChecked)
        		RegisterService.getService().getComManager().SaveSelectedConnectionIds(null);
        	else{
        		// Counts the checked entries to size the result, e.g. [true, false, true] gives
        		// total 2 and an array of two UIDs.
        		int total = getCheckedItems().length;
        		for(int i = 0; i < getCheckedItems().length; i++){
        			if(!getCheckedItems()[i])
        				total--;
        		}
        		int i = 0, j = 0;
        		int[] ret = new int[total];
        		if(total != 0){
        			for(i = 0; i < getCheckedItems().length; i++){
        				if(getCheckedItems()[i]){
        					// Each checked name is looked up in data to find its UID; a checked
        					// name with no match leaves its slot at 0.
        					for(int next = 0; next < data.size(); next++){
        						ConnectionConfiguration t = data.get(next);
        						if(items[i] == t.GetSSID()){
        							ret[j++] = t.GetUID();
        							break;
        						}				
        					}
        				}
        			}
        		}
    			// With nothing checked, an empty array is saved, which is different from the null
    			// saved for "any".
    			RegisterService.getService().getComManager().SaveSelectedConnectionIds(ret);
        	}
        }
		dialog.dismiss();     		
		// Removing the dialog drops the Activity's cached instance, so the next showDialog calls
		// createDialog again and reloads the current data.
		mContext.removeDialog(id);
	}

	/* get list of known network sids */
	public CharSequence[] getNetworksListNames() {

		int i = 0;
		// Fills data, items and checkedItems together, so all three share one indexing; an entry
		// is checked when its UID appears anywhere in the selected ids.
		data = RegisterService.getService().getComManager().GetAllConnectionConfigurations();
		int[] selected = RegisterService.getService().getComManager().GetSelectedConnectionIds();
		items = new CharSequence[data.size()];
		checkedItems = new boolean[data.size()];
		for(i = 0; i < data.size(); i++){
			ConnectionConfiguration t = data.get(i);
			items[i] = t.GetSSID();
			checkedItems[i] = false;
			if(selected != null){
				for(int m : selected){
					if(t.GetUID() == m){
						checkedItems[i] = true;
					}
				}
            }
		}
		return items;
	}

	/* get selected networks list */
	public boolean[] getCheckedItems(){
		return checkedItems;
	}

	/* listener that keeps the checked networks list up to date */
	public MultiChoiceClickListener getListener(){
		// A new listener is made on each call; it writes into this object's checkedItems array.
		return new MultiChoiceClickListener(this);
	}
	
	
	/*multichoise list adapter*/
	public class MultiChoiseListAdapter extends BaseAdapter{
		
        Context mContext;
        CharSequence[] mItems;
        boolean[] mCheckedItems;
        DialogInterface.OnMultiChoiceClickListener mListener;
		
        public MultiChoiseListAdapter(Context context, CharSequence[] items, boolean[] checkedItems, DialogInterface.OnMultiChoiceClickListener listener){
        	mContext = context;
        	// The arrays are cloned, so toggles are written to the adapter's copy and, separately,
        	// through the listener to the dialog's array that onClick reads.
        	mItems = items.clone();
        	mCheckedItems = checkedItems.clone();
        	mListener = listener;
        }
        
        
		@Override
		public int getCount() {
			return mItems.length;
		}

		@Override
		public Object getItem(int position) {
			if(position < 0 && position >= mItems.length)
				return null;
			
			return mItems[position];
		}

        public boolean isItemChecked(int position) {
            if(position < 0 && position >= mItems.length)
            	return false;
            
            return mCheckedItems[position];
        }
        
        
		@Override
		public long getItemId(int position) {
			// Every row reports id 0; rows are tracked by position only.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.preferred_network_list_item_view, parent, false);
			
			TextView label = ((TextView)view.findViewById(R.id.network_name));
			
			if(label != null)
				label.setText(mItems[position]);
			
			CheckBox checkBox = ((CheckBox)view.findViewById(R.id.network_check));
			
			if(checkBox != null) {
				
				// The row position is stored in the tag so the shared listener knows which index
				// changed.
				checkBox.setTag(position);
				checkBox.setChecked(mCheckedItems[position]);
				
				checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// Updates the adapter's own copy first, so a redrawn row keeps its state,
						// then tells the dialog's array through the listener.
						mCheckedItems[(Integer)buttonView.getTag()] = isChecked;
						mListener.onClick(mDialog, (Integer)buttonView.getTag(), isChecked);
					}
				});
				
				// When "any" is chosen the rows are drawn disabled; setAnyIsChecked invalidates
				// the adapter so the rows are redrawn in the new state.
				checkBox.setEnabled(!mAnyIsChecked);
			}

			view.setEnabled(mAnyIsChecked ? false : true);
			return view;
		}
	}
	
	
	/**
	 * Writes each checkbox state into the owning dialog's checkedItems, the array that the Save
	 * handler reads.
	 */
	class MultiChoiceClickListener implements DialogInterface.OnMultiChoiceClickListener {
		
		private PreferredNetworksDialog mDialog = null;
		
		MultiChoiceClickListener(PreferredNetworksDialog dialog){
			mDialog = dialog;
        }
		
	    public void onClick(DialogInterface dialogInterface, int item, boolean state) {
	    	mDialog.getCheckedItems()[item] = state;
	    }
	    
	    
	}


	public MultiChoiseListAdapter getAdapter() {
		// Built on first use only; this first call also loads the network data through
		// getNetworksListNames.
		if(mAdapter == null)
			mAdapter = new MultiChoiseListAdapter(mContext, getNetworksListNames(), getCheckedItems(), getListener());
		return mAdapter;
	}
	
	private MultiChoiseListAdapter mAdapter = null;


	public void setAnyIsChecked(boolean anyIsChecked) {
		mAnyIsChecked = anyIsChecked;
		// Requires getAdapter to have run first, since mAdapter is dereferenced here.
		mAdapter.notifyDataSetInvalidated();
	}
	
	public boolean getAnyIsChecked(){
		return mAnyIsChecked;
	}
	
}
