/*
 * Row view holder that adds a summary text view and an image to the base holder.
 */
package com.belneza.RADialer.ui.DrapNDrop;

import android.widget.ImageView;
import android.widget.TextView;

public class SectionsViewHolder extends DragNDropAdapter.ViewHolder{
	public TextView summary;
	public ImageView image;
}
