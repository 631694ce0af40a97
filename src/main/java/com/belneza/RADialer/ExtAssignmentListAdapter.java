/*
 * Shows a Vector of Hashtable rows as list items, each row holding name and number strings and an
 * img_id drawable resource, and marks at most one row with a check icon. The row whose index
 * equals the stored position shows the check. setItemChecked moves the check and setEAItems swaps
 * the data, but neither takes effect until the list redraws its views. Row views are reused
 * through a holder kept in the view tag, so findViewById runs only when a row is first inflated.
 */
package com.belneza.RADialer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Hashtable;
import java.util.Vector;

public class ExtAssignmentListAdapter extends BaseAdapter {  
	
	private Context mContext; 
	private int position;
	private LayoutInflater inflator;
	private int[] img_id;
	
	private Vector mEaItems;
	
	public ExtAssignmentListAdapter(Context c, Vector eaItems, int pos) {  
		mContext = c;
		inflator = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mEaItems = eaItems;         
		position = pos;
	}  

	public int getCount() {
		return mEaItems.size();  
	}

	public Object getItem(int position) {  
		return position;  
	}

	public long getItemId(int position) {   
		return position;  
	} 

	public void setItemChecked (int pos) {
		position = pos;
	}

	public void setEAItems(Vector v) {
		mEaItems = v;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		MainListHolder mHolder;
		
		if(convertView==null) {
			mHolder= new MainListHolder();		
			convertView = inflator.inflate(R.layout.cas_ea_item_layout, null);
			mHolder.ea_name = (TextView)convertView.findViewById(R.id.ea_name);
			mHolder.ea_number = (TextView)convertView.findViewById(R.id.ea_number);
			mHolder.ea_img = (ImageView)convertView.findViewById(R.id.ea_icon);
			mHolder.ea_check = (ImageView)convertView.findViewById(R.id.ea_check);
			convertView.setTag(mHolder);		
		} else {   
			mHolder = (MainListHolder) convertView.getTag();   
		}
		
		// Each element must be a Hashtable. If the img_id entry is missing, unboxing the Integer
		// throws NullPointerException.
		Hashtable item = (Hashtable)mEaItems.elementAt(position);
		String name = (String)item.get("name");
		String number = (String)item.get("number");
		int img_id = (Integer)item.get("img_id");
		
		mHolder.ea_name.setText(name);
		mHolder.ea_number.setText(number);
		// On every bind, including reused views, the name view's id is overwritten with the row
		// index and the icon's id with 0.
		mHolder.ea_name.setId(position);  
		mHolder.ea_img.setImageResource(img_id);
		mHolder.ea_img.setId(0);
		
		// this.position is the checked row, while the parameter of the same name is the row being
		// drawn. For example, with 2 stored, only row 2 shows the check.
		if (position == this.position)
			mHolder.ea_check.setVisibility(View.VISIBLE);
		else
			mHolder.ea_check.setVisibility(View.GONE);
		return convertView;
	}
			
	class MainListHolder {
		private TextView ea_name;   
		private TextView ea_number;   
		private ImageView ea_img;
		private ImageView ea_check;
	}

}
