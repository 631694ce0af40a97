package com.belneza.RADialer.ui.slidingmenu.framework;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

/**
 * Screen whose page is a view of its own: the header on top, the view from onCreateContentView
 * filling the rest.
 */
public abstract class RADialerMainScreenAbstract extends RADialerScreenAbstract
{
  /** The page view, set by onCreateContentView. */
  protected View mRootView;

  public RADialerMainScreenAbstract()
  {
  }

  public RADialerMainScreenAbstract(Class<?> clazz, SlidingBaseActivity context)
  {
    super(clazz, context);
  }

  public RADialerMainScreenAbstract(Class<?> clazz, int titleId, SlidingBaseActivity context)
  {
    super(clazz, titleId, context);
  }

  /**
   * The container is the screen's layout; inflate with attachToRoot false.
   */
  protected abstract View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    final LinearLayout mainLayout = createMainLayout(inflater.getContext());
    View content = onCreateContentView(inflater, mainLayout, savedInstanceState);
    if (content != null)
    {
      ViewParent parent = content.getParent();
      if ((parent instanceof ViewGroup))
        ((ViewGroup)parent).removeView(content);
      mainLayout.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0F));
    }
    installHeader();
    mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
    {
      public void onGlobalLayout()
      {
        if (onViewLayoutDidLoad())
          mainLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      }
    });
    return mainLayout;
  }

  /**
   * Called after the first layout of the page, when its views have their sizes. Returns true
   * when done; false asks to be called again after the next layout.
   */
  protected boolean onViewLayoutDidLoad()
  {
    return true;
  }
}
