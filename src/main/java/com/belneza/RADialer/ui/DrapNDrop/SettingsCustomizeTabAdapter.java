/*
 * List adapter for tab sections: each row shows a SectionObject's title and one fixed storage
 * icon, reusing inflated rows through a SectionsViewHolder kept in the view tag.
 */
package com.belneza.RADialer.ui.DrapNDrop;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belneza.RADialer.R;

import java.util.ArrayList;

public class SettingsCustomizeTabAdapter extends DragNDropAdapter {
		
	public SettingsCustomizeTabAdapter(Context context, ArrayList<SectionObject> content){
        super(context, content);
}
	
	/**
	 * Sets up the layouts, view ids and content through init rather than a super call with
	 * arguments.
	 */
	public SettingsCustomizeTabAdapter(Context context, int[] itemLayouts, int[] itemIDs, ArrayList<SectionObject> content){
		init(context,itemLayouts, itemIDs, content);
	}
	
	@Override
	 public View getView(int position, View convertView, ViewGroup parent) {
			SectionsViewHolder holder;
	        if (convertView == null) {
	            // Every row uses only the first layout and the first text id.
	            convertView = mInflater.inflate(mLayouts[0], null);
	            // set up the ViewHolder
	            holder = new SectionsViewHolder();
	            holder.text = (TextView) convertView.findViewById(mIds[0]);
	            holder.image = (ImageView) convertView.findViewById(R.id.sectionImage);
	            // store the holder with the view.
	            convertView.setTag(holder);
	        } else {
	            // A recycled row carries the holder stored when it was first inflated here.
	            holder = (SectionsViewHolder) convertView.getTag();
	        }
	        // object item based on the position
	        SectionObject objectItem = mContent.get(position);
	        
	        holder.text.setText(objectItem.sectionTitle);
	        // The icon is the same for every section; only the title text changes with position.
	        holder.image.setImageResource(R.drawable.device_access_storage);
	        return convertView;
	    }   

}
