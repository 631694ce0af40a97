package com.belneza.RADialer.ui.slidingmenu.framework;

import android.content.Context;
import android.widget.Scroller;

/**
 * Scroller that ignores the duration it is asked for, so every animated page change of the pager
 * takes the same time.
 */
public class FixedSpeedScroller extends Scroller
{
  private static final int FIXED_DURATION = 300;

  public FixedSpeedScroller(Context context)
  {
    super(context);
  }

  public void startScroll(int startX, int startY, int dx, int dy)
  {
    super.startScroll(startX, startY, dx, dy, FIXED_DURATION);
  }

  public void startScroll(int startX, int startY, int dx, int dy, int duration)
  {
    super.startScroll(startX, startY, dx, dy, FIXED_DURATION);
  }
}
