package com.belneza.RADialer.ui.slidingmenu.framework;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.belneza.RADialer.ui.slidingmenu.lib.SlidingMenu;

/**
 * Fragment activity whose window holds one SlidingMenu: setContentView fills the content above,
 * setBehindContentView the menu behind. The SlidingMenu exists from onCreate on and is put into
 * the window in onPostCreate.
 */
public class SlidingFragmentActivity extends FragmentActivity
  implements SlidingActivityInterface
{
  private SlidingMenu mSlidingMenu;
  private boolean mSlidingActionBarEnabled = false;
  private boolean mMenuAttached = false;

  public void onCreate(Bundle savedInstanceState)
  {
    // Made before super.onCreate so it is there for anything the restored fragments do.
    this.mSlidingMenu = new SlidingMenu(this);
    super.onCreate(savedInstanceState);
  }

  protected void onPostCreate(Bundle savedInstanceState)
  {
    super.onPostCreate(savedInstanceState);
    attachSlidingMenu();
  }

  /**
   * With the sliding action bar, the whole window content (title bar included) slides; otherwise
   * only the activity's content view does.
   */
  private void attachSlidingMenu()
  {
    if (this.mMenuAttached)
      return;
    this.mMenuAttached = true;
    ViewGroup.LayoutParams fill = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    if (this.mSlidingActionBarEnabled)
    {
      View content = this.mSlidingMenu.getContent();
      this.mSlidingMenu.setContent(null);
      if (content != null)
        super.setContentView(content, content.getLayoutParams());
      ViewGroup decor = (ViewGroup)getWindow().getDecorView();
      View decorChild = decor.getChildAt(0);
      decor.removeView(decorChild);
      this.mSlidingMenu.setContent(decorChild);
      decor.addView(this.mSlidingMenu, fill);
    }
    else
    {
      super.setContentView(this.mSlidingMenu, fill);
    }
  }

  /**
   * Views of the content and of the menu are found even before the SlidingMenu is in the window.
   */
  public View findViewById(int id)
  {
    View view = super.findViewById(id);
    if ((view == null) && (this.mSlidingMenu != null))
      view = this.mSlidingMenu.findViewById(id);
    return view;
  }

  public void setContentView(int layoutResID)
  {
    setContentView(getLayoutInflater().inflate(layoutResID, null));
  }

  public void setContentView(View view)
  {
    setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
  }

  /**
   * The view replaces the content above the menu.
   */
  public void setContentView(View view, ViewGroup.LayoutParams layoutParams)
  {
    view.setLayoutParams(layoutParams);
    if ((this.mMenuAttached) && (this.mSlidingActionBarEnabled))
      super.setContentView(view, layoutParams);
    else
      this.mSlidingMenu.setContent(view);
  }

  public SlidingMenu getSlidingMenu()
  {
    return this.mSlidingMenu;
  }

  public void setBehindContentView(int layoutResId)
  {
    setBehindContentView(getLayoutInflater().inflate(layoutResId, null));
  }

  public void setBehindContentView(View view)
  {
    setBehindContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
  }

  public void setBehindContentView(View view, ViewGroup.LayoutParams layoutParams)
  {
    view.setLayoutParams(layoutParams);
    this.mSlidingMenu.setMenu(view);
  }

  /**
   * Must be called before onPostCreate, when the SlidingMenu is put into the window.
   */
  public void setSlidingActionBarEnabled(boolean enabled)
  {
    if (this.mMenuAttached)
      throw new IllegalStateException("setSlidingActionBarEnabled must be called before onPostCreate");
    this.mSlidingActionBarEnabled = enabled;
  }

  public void showContent()
  {
    this.mSlidingMenu.showContent();
  }

  public void showMenu()
  {
    this.mSlidingMenu.showMenu();
  }

  /**
   * There is only the one menu, on the left, so this shows it.
   */
  public void showSecondaryMenu()
  {
    this.mSlidingMenu.showMenu();
  }

  public void toggle()
  {
    this.mSlidingMenu.toggle();
  }
}
