/*
 * Callback contract for key presses and for named key actions that carry an extra string.
 */
package com.belneza.RADialer;

public interface KeyboardObserver {

	public void keyPressed(String key);
	
	public void keyAction(String action, String extra);

}
