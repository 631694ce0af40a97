/*
 * Contract for an activity hosting a sliding menu. It exposes the menu and sets the view behind
 * the content from a layout id, a view, or a view with layout params. It can show content, the
 * menu or the secondary menu, or toggle between them.
 */
package com.belneza.RADialer.ui.slidingmenu.framework;

import android.view.View;
import android.view.ViewGroup;

import com.belneza.RADialer.ui.slidingmenu.lib.SlidingMenu;

public abstract interface SlidingActivityInterface
{
  public abstract SlidingMenu getSlidingMenu();

  public abstract void setBehindContentView(int layoutResId);

  public abstract void setBehindContentView(View view);

  public abstract void setBehindContentView(View view, ViewGroup.LayoutParams layoutParams);

  public abstract void setSlidingActionBarEnabled(boolean enabled);

  public abstract void showContent();

  public abstract void showMenu();

  public abstract void showSecondaryMenu();

  public abstract void toggle();
}
