/*
 * Callback receiving a dragged item's original and new list positions.
 */
package com.belneza.RADialer.ui.DnDListView;

public interface DropListener {
	void onDrop(int from, int to);
}
