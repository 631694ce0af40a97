/*
 * Lets a page react to being selected or deselected in the pager, to menu open and close, and to
 * sliding finishing.
 */
package com.belneza.RADialer.ui.slidingmenu.framework;

public abstract interface PageChangeAware
{
  public abstract void onMenuClosed();

  public abstract void onMenuOpened();

  public abstract void onPageDeselected();

  public abstract void onPageSelected();

  public abstract void onScreenSlidingCompleted();
}
