package com.belneza.RADialer.ui.slidingmenu.framework;

import android.app.Activity;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * Screen whose page is a preference screen inflated from XML and shown in a ListView under the
 * header. The preferences are inflated once in onCreate and shown again by each new view.
 */
public abstract class RADialerSettingScreenAbstract extends RADialerScreenAbstract
{
  /** Request codes of preferences that start activities begin here. */
  private static final int FIRST_REQUEST_CODE = 100;

  protected PreferenceScreen mPrefScreen;
  private ScreenPreferenceManager mPreferenceManager;
  private int mXmlId;
  private LinearLayout mMainLayout;
  private ListView mListView;

  /**
   * Implemented by a screen that wants its preference tree once it is inflated.
   */
  public interface OnPreferenceAttachedListener
  {
    public abstract void onPreferenceAttached(PreferenceScreen root, int xmlId);
  }

  public RADialerSettingScreenAbstract()
  {
  }

  public RADialerSettingScreenAbstract(Class<?> clazz, SlidingBaseActivity context)
  {
    super(clazz, context);
  }

  public RADialerSettingScreenAbstract(Class<?> clazz, int titleId, SlidingBaseActivity context)
  {
    super(clazz, titleId, context);
  }

  /**
   * The XML resource of the preference screen.
   */
  protected abstract int loadContentViewFromXml();

  /**
   * Called by each new view, once the preferences are shown; pref is getPreferenceManager().
   */
  protected abstract void onCreateContentView(PreferenceManager pref);

  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    Activity activity = getActivity();
    this.mPreferenceManager = new ScreenPreferenceManager(activity);
    this.mXmlId = loadContentViewFromXml();
    this.mPrefScreen = this.mPreferenceManager.inflateFromResource(activity, this.mXmlId, null);
    this.mPreferenceManager.mScreen = this.mPrefScreen;
  }

  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    this.mMainLayout = createMainLayout(inflater.getContext());
    installHeader();
    this.mListView = null;
    addContentLayout();
    if ((this.mPrefScreen != null) && (this.mListView != null))
      this.mPrefScreen.bind(this.mListView);
    if (((this instanceof OnPreferenceAttachedListener)) && (this.mPrefScreen != null))
      ((OnPreferenceAttachedListener)this).onPreferenceAttached(this.mPrefScreen, this.mXmlId);
    onCreateContentView(this.mPreferenceManager);
    return this.mMainLayout;
  }

  /**
   * Adds the page under the header: by default a ListView (android.R.id.list) for the
   * preferences. An override adds its own layout to getMainLayout() and passes its list to
   * setListview.
   */
  protected void addContentLayout()
  {
    ListView list = new ListView(this.mMainLayout.getContext());
    list.setId(android.R.id.list);
    this.mMainLayout.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0F));
    setListview(list);
  }

  protected LinearLayout getMainLayout()
  {
    return this.mMainLayout;
  }

  protected void setListview(ListView listView)
  {
    this.mListView = listView;
  }

  /**
   * Home goes back to the previous screen, or opens the menu when there is none.
   */
  public void setContentMenu()
  {
    setHomeAction(new ActionBar.MenuCallBack()
    {
      public void doAction()
      {
        if (!backToPreviousScreen())
          onClickHome();
      }
    });
  }

  public PreferenceManager getPreferenceManager()
  {
    return this.mPreferenceManager;
  }

  public PreferenceScreen getPreferenceScreen()
  {
    return this.mPrefScreen;
  }

  public Preference findPreference(CharSequence key)
  {
    return this.mPrefScreen != null ? this.mPrefScreen.findPreference(key) : null;
  }

  /**
   * The framework PreferenceManager finds preferences only in a screen given to it by a call an
   * app cannot make, so this one looks them up in the screen it inflated.
   */
  private static class ScreenPreferenceManager extends PreferenceManager
  {
    PreferenceScreen mScreen;

    ScreenPreferenceManager(Activity activity)
    {
      super(activity, FIRST_REQUEST_CODE);
    }

    public Preference findPreference(CharSequence key)
    {
      return this.mScreen != null ? this.mScreen.findPreference(key) : null;
    }
  }
}
