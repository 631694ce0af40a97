/*
 * Callback that receives a changed notification number as an int.
 */
package com.belneza.RADialer.ui.slidingmenu.framework;

public abstract interface INumberNotificationListener
{
  public abstract void onNumberNotificationChange(int number);
}
