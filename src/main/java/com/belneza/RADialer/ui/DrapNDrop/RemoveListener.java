/*
 * Callback receiving the position of a list item being removed.
 */
package com.belneza.RADialer.ui.DrapNDrop;

public interface RemoveListener {
	void onRemove(int which);
}
