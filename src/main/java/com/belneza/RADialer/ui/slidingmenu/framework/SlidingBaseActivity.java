/*
 * Activity base that sets up the sliding menu's shadow, scroll scale, offset, fade and touch mode,
 * then builds a ViewManager. That manager's pager becomes the whole content view. The title
 * resource comes in through the constructor and is applied in onCreate.
 */
package com.belneza.RADialer.ui.slidingmenu.framework;

import android.os.Bundle;
import android.support.v4.app.ListFragment;

import com.belneza.RADialer.R;
import com.belneza.RADialer.ui.slidingmenu.lib.SlidingMenu;

public class SlidingBaseActivity extends SlidingFragmentActivity
{
  protected ListFragment mFrag;
  private int mTitleRes;
  ViewManager mViewManager;
  public SlidingMenu sm;

  public SlidingBaseActivity(int titleRes)
  {
    this.mTitleRes = titleRes;
  }

  public ViewManager getViewManager()
  {
    return this.mViewManager;
  }

  public void InitializeViewManager(SlidingBaseActivity context)
  {
    this.mViewManager = new ViewManager(context, getSupportFragmentManager());
  }

  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.sm = getSlidingMenu();
    this.sm.setShadowDrawable(R.drawable.shadow);
    this.sm.setShadowWidth(50);
    this.sm.setBehindScrollScale(0.3F);
    this.sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
    this.sm.setFadeDegree(0.9F);
    this.sm.setTouchModeAbove(1);
    setTitle(this.mTitleRes);
    // Cleared and rebuilt on each onCreate, so a recreated activity always gets a new manager and
    // pager. The manager must exist before setContentView reads its pager.
    this.mViewManager = null;
    InitializeViewManager(this);
    setContentView(this.mViewManager.getViewPager());
  }
}
