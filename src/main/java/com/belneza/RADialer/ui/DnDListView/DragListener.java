/*
 * Callbacks reporting drag start, movement coordinates within the list, and drag stop.
 */
package com.belneza.RADialer.ui.DnDListView;

import android.view.View;
import android.widget.ListView;

public interface DragListener {
	void onDrag(int x, int y, ListView listView);
	void onStartDrag(View itemView);
	void onStopDrag(View itemView);
}
