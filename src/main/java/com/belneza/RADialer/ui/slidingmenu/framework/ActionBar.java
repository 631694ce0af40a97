package com.belneza.RADialer.ui.slidingmenu.framework;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belneza.RADialer.R;

/**
 * The header of one screen (not Android's action bar). The owning screen inflates the header
 * layout into its own view, so the header views exist as soon as createHeader returns, and adds
 * this fragment to the fragment manager without a container; isAdded() tells whether the header
 * is live. getView() is the header root.
 */
public class ActionBar extends Fragment
{
  private static final String ARG_LAYOUT = "header_layout";
  private static final String ARG_TITLE = "header_title";

  private View mRootView;
  private TextView mTitleView;

  public interface MenuCallBack
  {
    public abstract void doAction();
  }

  public ActionBar()
  {
  }

  static ActionBar newInstance(int layoutResId, int titleId)
  {
    ActionBar actionBar = new ActionBar();
    Bundle args = new Bundle();
    args.putInt(ARG_LAYOUT, layoutResId);
    args.putInt(ARG_TITLE, titleId);
    actionBar.setArguments(args);
    return actionBar;
  }

  View inflateHeader(LayoutInflater inflater, ViewGroup parent)
  {
    this.mRootView = inflater.inflate(getArguments().getInt(ARG_LAYOUT), parent, false);
    this.mTitleView = null;
    return this.mRootView;
  }

  /**
   * The header's views now belong to no screen; a header restored by the fragment manager has
   * none from the start.
   */
  void releaseHeader()
  {
    this.mRootView = null;
    this.mTitleView = null;
  }

  /**
   * A header without views removes itself: its screen's view is gone, or the fragment manager
   * restored it after the activity was recreated.
   */
  public void onStart()
  {
    super.onStart();
    if ((this.mRootView == null) && (getFragmentManager() != null))
      getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
  }

  public View getView()
  {
    return this.mRootView;
  }

  public View getRootView()
  {
    return this.mRootView;
  }

  private View findHeaderView(int viewId)
  {
    return this.mRootView != null ? this.mRootView.findViewById(viewId) : null;
  }

  /**
   * Makes that TextView the title and shows the owning screen's title in it.
   */
  public void setTitle(int textViewId)
  {
    View view = findHeaderView(textViewId);
    this.mTitleView = (view instanceof TextView) ? (TextView)view : null;
    int titleId = getArguments() != null ? getArguments().getInt(ARG_TITLE) : 0;
    if ((this.mTitleView != null) && (titleId > 0))
      this.mTitleView.setText(titleId);
  }

  private TextView getTitleView()
  {
    if (this.mTitleView == null)
    {
      View view = findHeaderView(R.id.tv_primary_title);
      if (view instanceof TextView)
        this.mTitleView = (TextView)view;
    }
    return this.mTitleView;
  }

  public void setPrimaryTitle(int stringResId)
  {
    TextView title = getTitleView();
    if (title != null)
      title.setText(stringResId);
  }

  public void setPrimaryTitle(CharSequence text)
  {
    TextView title = getTitleView();
    if (title != null)
      title.setText(text);
  }

  public void setTextViewText(int textViewId, int stringResId)
  {
    View view = findHeaderView(textViewId);
    if (view instanceof TextView)
      ((TextView)view).setText(stringResId);
  }

  /**
   * The view keeps the visibility its layout gives it.
   */
  public void setMenuButtonCallBack(int viewId, MenuCallBack callBack)
  {
    View view = findHeaderView(viewId);
    if (view != null)
      view.setOnClickListener(toClickListener(callBack));
  }

  /**
   * Shows the image in that ImageView, which becomes visible.
   */
  public void setMenuImageViewCallBack(int imageViewId, int drawableResId, MenuCallBack callBack)
  {
    View view = findHeaderView(imageViewId);
    if (view instanceof ImageView)
    {
      ((ImageView)view).setImageResource(drawableResId);
      view.setVisibility(View.VISIBLE);
      view.setOnClickListener(toClickListener(callBack));
    }
  }

  /**
   * Returns the layout, made visible, for the caller to fill; null if the header has no such
   * LinearLayout. A null callback leaves its clicks to the caller.
   */
  public LinearLayout setMenuLinearLayout(int viewId, MenuCallBack callBack)
  {
    View view = findHeaderView(viewId);
    if (!(view instanceof LinearLayout))
      return null;
    view.setVisibility(View.VISIBLE);
    if (callBack != null)
      view.setOnClickListener(toClickListener(callBack));
    return (LinearLayout)view;
  }

  private static View.OnClickListener toClickListener(final MenuCallBack callBack)
  {
    if (callBack == null)
      return null;
    return new View.OnClickListener()
    {
      public void onClick(View view)
      {
        callBack.doAction();
      }
    };
  }
}
