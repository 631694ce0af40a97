package com.belneza.RADialer.ui.slidingmenu.framework;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belneza.RADialer.R;
import com.belneza.RADialer.RADialer;
import com.belneza.RADialer.TutorialVideosManager;
import com.belneza.RADialer.TutorialVideosManagerObserver;
import com.belneza.RADialer.Video;
import com.belneza.RADialer.jni.ax.AxLog;
import com.belneza.RADialer.ui.HelpOverlayView;

import java.util.List;

/**
 * Common base of every screen: a page of the main pager with its own header (an ActionBar), an
 * optional popup menu under the header, and an optional help overlay over the whole window. The
 * subclasses build the page itself.
 */
public abstract class RADialerScreenAbstract extends Fragment
  implements PageChangeAware, TutorialVideosManagerObserver
{
  /** Bit n set: help overlay group n is not shown. */
  private static final String PREF_SUPPRESSED_HELP_OVERLAYS = "suppressed_help_overlays";
  private static final String VIDEOS_BUTTON_TAG = "help_overlay_videos_button";

  protected RADialer mContext;
  protected ActionBar mActionBar;
  protected int mTitleId;
  /** Height of the status bar in px. */
  protected int mNotificationBarHeight;
  /** Screen size in px. */
  protected int mWidth;
  protected int mHeigth;
  protected PopupWindow mPopup;
  protected HelpOverlayView helpOverlay;
  /** The help overlay on show, null when none. */
  protected View helpOverlayContainer;
  /** Tutorial videos of this screen's help, set by updateVideos. */
  protected List<Video> mVideos;
  private Class<?> mScreenClass;
  private FrameLayout mHeaderContainer;

  public RADialerScreenAbstract()
  {
  }

  public RADialerScreenAbstract(Class<?> clazz, SlidingBaseActivity context)
  {
    this(clazz, 0, context);
  }

  public RADialerScreenAbstract(Class<?> clazz, int titleId, SlidingBaseActivity context)
  {
    this.mScreenClass = clazz;
    this.mTitleId = titleId;
    if ((context instanceof RADialer))
      this.mContext = (RADialer)context;
  }

  /**
   * Calls createHeader with the screen's header layout.
   */
  public abstract void loadHeader();

  /**
   * Binds the header's buttons and titles. Called right after loadHeader created the header.
   */
  public abstract void setContentMenu();

  public abstract void onScreenSlidingCompleted();

  /**
   * A retained screen follows the activity it is attached to.
   */
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);
    if ((activity instanceof RADialer))
      this.mContext = (RADialer)activity;
    caculateScreenMetrics();
  }

  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
    caculateScreenMetrics();
  }

  /**
   * The header fragment is not removed here: the fragment manager may be tearing down. It removes
   * itself at its next start, or the next header replaces it.
   */
  public void onDestroyView()
  {
    hideHelpOverlay();
    dismissPopupMenu();
    releaseHeader();
    super.onDestroyView();
  }

  public Activity getRadialerContext()
  {
    return this.mContext != null ? this.mContext : getActivity();
  }

  /**
   * The support Fragment of this build has no getContext(); screens call it.
   */
  public Context getContext()
  {
    return getRadialerContext();
  }

  /**
   * Keys the activity passes on to the current screen; true when the key was used.
   */
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    return false;
  }

  public void onMenuClosed()
  {
  }

  public void onMenuOpened()
  {
  }

  public void onPageSelected()
  {
  }

  /**
   * The popup and the help overlay belong to the page that is left.
   */
  public void onPageDeselected()
  {
    dismissPopupMenu();
    hideHelpOverlay();
  }

  protected void caculateScreenMetrics()
  {
    Activity activity = getRadialerContext();
    if (activity == null)
      return;
    DisplayMetrics metrics = new DisplayMetrics();
    activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    this.mWidth = metrics.widthPixels;
    this.mHeigth = metrics.heightPixels;
    Resources res = activity.getResources();
    int statusBarId = res.getIdentifier("status_bar_height", "dimen", "android");
    this.mNotificationBarHeight = statusBarId > 0 ? res.getDimensionPixelSize(statusBarId) : 0;
  }

  // ---------------------------------------------------------------------------------------------
  // Header

  /**
   * A vertical layout whose first child is the header slot; the subclass adds the page below.
   */
  LinearLayout createMainLayout(Context context)
  {
    LinearLayout mainLayout = new LinearLayout(context);
    mainLayout.setOrientation(LinearLayout.VERTICAL);
    this.mHeaderContainer = new FrameLayout(context);
    mainLayout.addView(this.mHeaderContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    return mainLayout;
  }

  /**
   * loadHeader, then setContentMenu when a header was made.
   */
  void installHeader()
  {
    removeHeader();
    this.mActionBar = null;
    loadHeader();
    if (this.mActionBar != null)
      setContentMenu();
  }

  /**
   * Only while the screen builds its view. The previous header, if any, is replaced.
   */
  protected void createHeader(int headerLayoutResId)
  {
    if (this.mHeaderContainer == null)
    {
      AxLog.w("RADialerScreenAbstract.createHeader(): No header slot. screen=%s\n", this);
      return;
    }
    removeHeader();
    this.mActionBar = ActionBar.newInstance(headerLayoutResId, this.mTitleId);
    View header = this.mActionBar.inflateHeader(LayoutInflater.from(this.mHeaderContainer.getContext()), this.mHeaderContainer);
    this.mHeaderContainer.addView(header);
    FragmentManager fragmentManager = getFragmentManager();
    if (fragmentManager != null)
    {
      String tag = (this.mScreenClass != null ? this.mScreenClass : getClass()).getSimpleName() + ".header";
      fragmentManager.beginTransaction().add(this.mActionBar, tag).commitAllowingStateLoss();
    }
  }

  /**
   * mActionBar stays set, so late callers still find an object.
   */
  private void releaseHeader()
  {
    if (this.mHeaderContainer != null)
      this.mHeaderContainer.removeAllViews();
    if (this.mActionBar != null)
      this.mActionBar.releaseHeader();
  }

  /**
   * Also takes the header fragment out of the fragment manager; its isAdded() turns false.
   */
  private void removeHeader()
  {
    releaseHeader();
    FragmentManager fragmentManager = getFragmentManager();
    if ((this.mActionBar != null) && (fragmentManager != null))
      fragmentManager.beginTransaction().remove(this.mActionBar).commitAllowingStateLoss();
  }

  protected void setHomeAction(ActionBar.MenuCallBack callBack)
  {
    if (this.mActionBar != null)
      this.mActionBar.setMenuButtonCallBack(R.id.img_home, callBack);
  }

  /**
   * Opens or closes the sliding menu.
   */
  protected void onClickHome()
  {
    if (this.mContext != null)
      this.mContext.toggle();
  }

  /**
   * False when there is no earlier page to go back to, or going back was refused.
   */
  public boolean backToPreviousScreen()
  {
    ViewManager viewManager = this.mContext != null ? this.mContext.getViewManager() : null;
    if ((viewManager == null) || (viewManager.isBackStackEmpty()))
      return false;
    return viewManager.popBackStackView();
  }

  /**
   * Looks in this screen's view first, then in ever wider parents, then in the whole activity.
   */
  protected View findViewByIdInParents(int id)
  {
    View view = getView();
    while (view != null)
    {
      View found = view.findViewById(id);
      if (found != null)
        return found;
      ViewParent parent = view.getParent();
      view = (parent instanceof View) ? (View)parent : null;
    }
    Activity activity = getRadialerContext();
    return activity != null ? activity.findViewById(id) : null;
  }

  // ---------------------------------------------------------------------------------------------
  // Popup menu

  /**
   * Rows are LinearLayouts whose first child is the item's TextView.
   */
  protected ListView createPopupMenu(String[] items)
  {
    ListView menu = new ListView(getRadialerContext());
    menu.setAdapter(new PopupMenuAdapter(getRadialerContext(), R.layout.popup_menu_item, android.R.id.text1, items));
    return menu;
  }

  /**
   * Shows the menu at the right edge, yOffset px below the top of the screen. With isRefresh the
   * menu is only placed again, and only if it is showing (after a rotation).
   */
  protected void showPopupMenu(ListView menu, int yOffset, boolean isRefresh)
  {
    if (isRefresh)
    {
      if ((this.mPopup == null) || (!this.mPopup.isShowing()))
        return;
      this.mPopup.dismiss();
    }
    else
    {
      dismissPopupMenu();
    }
    Activity activity = getRadialerContext();
    if ((menu == null) || (activity == null))
      return;
    ViewParent parent = menu.getParent();
    if ((parent instanceof ViewGroup))
      ((ViewGroup)parent).removeView(menu);
    if (this.mWidth == 0)
      caculateScreenMetrics();
    // Half the screen width.
    this.mPopup = new PopupWindow(menu, Math.max(this.mWidth / 2, 1), ViewGroup.LayoutParams.WRAP_CONTENT, true);
    // A background lets a touch outside the menu close it.
    this.mPopup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
    this.mPopup.setOutsideTouchable(true);
    this.mPopup.showAtLocation(activity.getWindow().getDecorView(), Gravity.TOP | Gravity.RIGHT, 0, yOffset);
  }

  protected void dismissPopupMenu()
  {
    if ((this.mPopup != null) && (this.mPopup.isShowing()))
      this.mPopup.dismiss();
  }

  /**
   * Wraps any row that is not already a LinearLayout holding the TextView first, so that clicks
   * can always read ((LinearLayout) row).getChildAt(0) as the item's TextView.
   */
  public static class PopupMenuAdapter extends ArrayAdapter<String>
  {
    public PopupMenuAdapter(Context context, int resource, int textViewResourceId, String[] objects)
    {
      super(context, resource, textViewResourceId, objects);
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
      if ((convertView != null) && (convertView.getTag() == PopupMenuAdapter.class))
      {
        super.getView(position, ((ViewGroup)convertView).getChildAt(0), parent);
        return convertView;
      }
      View row = super.getView(position, convertView, parent);
      if (((row instanceof LinearLayout)) && ((((LinearLayout)row).getChildAt(0) instanceof TextView)))
        return row;
      LinearLayout wrapper = new LinearLayout(getContext());
      wrapper.setTag(PopupMenuAdapter.class);
      wrapper.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      return wrapper;
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Help overlays

  private SharedPreferences getPreferences()
  {
    Activity activity = getRadialerContext();
    return activity != null ? PreferenceManager.getDefaultSharedPreferences(activity) : null;
  }

  private int getSuppressedHelpOverlays()
  {
    SharedPreferences preferences = getPreferences();
    return preferences != null ? preferences.getInt(PREF_SUPPRESSED_HELP_OVERLAYS, 0) : 0;
  }

  private void setSuppressedHelpOverlays(int groups)
  {
    SharedPreferences preferences = getPreferences();
    if (preferences != null)
      preferences.edit().putInt(PREF_SUPPRESSED_HELP_OVERLAYS, groups).commit();
  }

  /**
   * True once the user dismissed that group's overlay, until all overlays are turned on again.
   */
  protected boolean getSuppressHelpOverlay(int group)
  {
    return (getSuppressedHelpOverlays() & (1 << group)) != 0;
  }

  /**
   * True turns every overlay on again, false turns them all off.
   */
  protected void setShowAllHelpOverlays(boolean showAll)
  {
    setSuppressedHelpOverlays(showAll ? 0 : -1);
  }

  /**
   * True while no overlay is turned off.
   */
  protected boolean getShowAllHelpOverlays()
  {
    return getSuppressedHelpOverlays() == 0;
  }

  /**
   * Puts the overlay over the whole window; does nothing while one is showing. Touching the
   * overlay closes it, and that group is not shown again.
   */
  protected void showHelpOverlay(View overlayContainer, final int group)
  {
    Activity activity = getRadialerContext();
    if ((this.helpOverlayContainer != null) || (overlayContainer == null) || (activity == null))
      return;
    ViewParent parent = overlayContainer.getParent();
    if ((parent instanceof ViewGroup))
      ((ViewGroup)parent).removeView(overlayContainer);
    ((ViewGroup)activity.getWindow().getDecorView()).addView(overlayContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    this.helpOverlayContainer = overlayContainer;
    View touchTarget = this.helpOverlay != null ? this.helpOverlay : overlayContainer;
    touchTarget.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        hideHelpOverlay();
        setSuppressedHelpOverlays(getSuppressedHelpOverlays() | (1 << group));
      }
    });
  }

  /**
   * Takes the overlay away without turning its group off.
   */
  public void hideHelpOverlay()
  {
    if (this.helpOverlayContainer != null)
    {
      ViewParent parent = this.helpOverlayContainer.getParent();
      if ((parent instanceof ViewGroup))
        ((ViewGroup)parent).removeView(this.helpOverlayContainer);
      this.helpOverlayContainer = null;
    }
    this.helpOverlay = null;
  }

  /**
   * Fills mVideos with the tutorial videos of this screen's help. None by default.
   */
  protected void updateVideos()
  {
  }

  /**
   * Adds a button at the bottom of the overlay that plays the screen's tutorial videos, or takes
   * it away when there are none.
   */
  protected void initializeVideosButton(View overlayContainer)
  {
    updateVideos();
    if (!(overlayContainer instanceof ViewGroup))
      return;
    ViewGroup container = (ViewGroup)overlayContainer;
    View oldButton = container.findViewWithTag(VIDEOS_BUTTON_TAG);
    if (oldButton != null)
      ((ViewGroup)oldButton.getParent()).removeView(oldButton);
    if ((this.mVideos == null) || (this.mVideos.isEmpty()))
      return;
    Button button = new Button(container.getContext());
    button.setTag(VIDEOS_BUTTON_TAG);
    button.setText(R.string.tutorial_videos);
    button.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view)
      {
        chooseTutorialVideo();
      }
    });
    ViewGroup.LayoutParams params;
    if ((container instanceof RelativeLayout))
    {
      RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      relativeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
      relativeParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
      params = relativeParams;
    }
    else if ((container instanceof FrameLayout))
    {
      params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    }
    else
    {
      params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    container.addView(button, params);
  }

  /**
   * One video plays at once; for more the user picks one by title.
   */
  private void chooseTutorialVideo()
  {
    final List<Video> videos = this.mVideos;
    Activity activity = getRadialerContext();
    if ((videos == null) || (videos.isEmpty()) || (activity == null))
      return;
    if (videos.size() == 1)
    {
      playTutorialVideo(videos.get(0));
      return;
    }
    String[] titles = new String[videos.size()];
    for (int i = 0; i < titles.length; i++)
      titles[i] = videos.get(i).getTitle();
    new AlertDialog.Builder(activity).setTitle(R.string.tutorial_videos_title).setItems(titles, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        playTutorialVideo(videos.get(which));
      }
    }).show();
  }

  private void playTutorialVideo(Video video)
  {
    Activity activity = getRadialerContext();
    if ((activity == null) || (video.getUrl() == null))
      return;
    hideHelpOverlay();
    TutorialVideosManager.playVideoFullscreen(activity, video.getUrl());
  }

  public void onLoadingStarted()
  {
  }

  /**
   * The overlay on show gets its videos button when the videos arrive.
   */
  public void onLoadingSuccessful(List<Video> videos)
  {
    Activity activity = getRadialerContext();
    if (activity == null)
      return;
    activity.runOnUiThread(new Runnable()
    {
      public void run()
      {
        if (helpOverlayContainer != null)
          initializeVideosButton(helpOverlayContainer);
      }
    });
  }

  public void onLoadingFailed(String error)
  {
  }
}
