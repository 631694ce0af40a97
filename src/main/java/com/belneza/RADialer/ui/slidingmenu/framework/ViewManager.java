/*
 * Keeps the main screen pages as fragments in an ordered list whose positions are the pager
 * positions, plus a tag-to-fragment map for lookup by name. The pager ignores touch, so pages
 * change only through showView, which moves the pager and tells PageChangeAware pages they were
 * deselected or selected. showView can also push the previous position onto a back stack.
 * popBackStackView pops positions, skipping finished in-call and inactive video pages. The list,
 * the map, the back stack and mCurrentPage all share one index space, so removeView shifts back
 * stack entries and the current page to stay aligned.
 */
package com.belneza.RADialer.ui.slidingmenu.framework;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.belneza.RADialer.IMDatabase.IMDatabase;
import com.belneza.RADialer.MainScreenPagerAdapter;
import com.belneza.RADialer.R;
import com.belneza.RADialer.RADialer;
import com.belneza.RADialer.RADialerUIEngine;
import com.belneza.RADialer.RegisterService;
import com.belneza.RADialer.VideoManager;
import com.belneza.RADialer.contact.util.BitmapUtil;
import com.belneza.RADialer.jni.ax.AxLog;
import com.belneza.RADialer.sms.SmsSettings;
import com.belneza.RADialer.ui.mainscreen.CHMScreen;
import com.belneza.RADialer.ui.mainscreen.EAScreen;
import com.belneza.RADialer.ui.mainscreen.InCallScreen;
import com.belneza.RADialer.ui.mainscreen.MessagesScreen;
import com.belneza.RADialer.ui.mainscreen.ParticipantPickerScreen;
import com.belneza.RADialer.ui.mainscreen.VMKeypadScreen;
import com.belneza.RADialer.ui.mainscreen.VideoScreen;
import com.belneza.RADialer.ui.mainscreen.VoiceMailScreen;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

public class ViewManager
{
  /**
   * Weak and static, so one splash bitmap is shared while in use, may be garbage collected, and is
   * rebuilt on demand.
   */
  private static WeakReference<Bitmap> splashImageWeakReference = null;
  /**
   * Holds positions in mListFragments rather than fragments; removeView renumbers them.
   */
  private Stack<Integer> mBackStack = new Stack();
  /**
   * -1 means no page has been shown yet; getCurrentPageFragment then returns null.
   */
  private int mCurrentPage = -1;
  /**
   * The same list is handed to the pager adapter, so changes here appear after
   * notifyDataSetChanged.
   */
  private ArrayList<Fragment> mListFragments;
  public ArrayList<Fragment> mNonPersistentViewList;
  private MainScreenPagerAdapter mPagerAdapter = null;
  private HashMap<String, Fragment> mViewMap;
  private UninterceptableViewPager mViewPager = null;

  protected ViewManager()
  {
  }

  public ViewManager(SlidingFragmentActivity context, FragmentManager fragmentManager)
  {
    this.mViewMap = new HashMap();
    this.mNonPersistentViewList = new ArrayList();
    this.mListFragments = new ArrayList();
    this.mViewPager = new UninterceptableViewPager(context);
    this.mPagerAdapter = new MainScreenPagerAdapter(context, this, fragmentManager, this.mListFragments);
    // The pager gets a code-generated id that is the same on every run, since it is not inflated
    // from a layout.
    this.mViewPager.setAdapter(this.mPagerAdapter);
    this.mViewPager.setId("RVP".hashCode());
    // Keeps one page on each side of the current page alive.
    this.mViewPager.setOffscreenPageLimit(1);
    disableInternalPageSliding();
  }

  private void disableInternalPageSliding()
  {
    this.mViewPager.beginFakeDrag();
    try
    {
      // Replace the pager's private scroller through reflection
      Field scrollerField = android.support.v4.view.ViewPager.class.getDeclaredField("mScroller");
      scrollerField.setAccessible(true);
      FixedSpeedScroller scroller = new FixedSpeedScroller(this.mViewPager.getContext());
      scrollerField.set(this.mViewPager, scroller);
      return;
    }
    catch (IllegalAccessException|IllegalArgumentException|NoSuchFieldException e)
    {
    }
  }

  public static Bitmap getSplashImage(Activity activity)
  {
    // Rebuilds when never built or already collected, scaled to the full display width and height.
    if ((splashImageWeakReference == null) || (splashImageWeakReference.get() == null))
    {
      DisplayMetrics displayMetrics = new DisplayMetrics();
      activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
      int height = displayMetrics.heightPixels;
      Bitmap splashImage = BitmapUtil.createScaledBitmap(activity.getResources(), R.drawable.splash_screen_portrait, displayMetrics.widthPixels, height);
      splashImageWeakReference = new WeakReference(splashImage);
    }
    return (Bitmap)splashImageWeakReference.get();
  }

  public boolean isCurrentPageAllowed()
  {
    // False when no page is shown.
    boolean allowed = false;
    Fragment current = getCurrentPageFragment();
    if (current != null)
      allowed = isNavigationAllowedToPage(current);
    return allowed;
  }

  public boolean isMessagesUiNeeded()
  {
    // Needed whenever presence UI or SMS is on; otherwise only when stored messages exist.
    if ((!RADialerUIEngine.isPresenceUiNeeded()) && (!SmsSettings.getSmsEnabled(RADialer.getContext())))
      return IMDatabase.getInstance().hasAnyMessages();
    return true;
  }

  public boolean isNavigationAllowedToPage(Fragment fragment)
  {
    boolean allowed = false;
    // These three screens depend only on RADialer.isCasInteractionAllowed().
    if (((fragment instanceof CHMScreen)) || ((fragment instanceof EAScreen)) || ((fragment instanceof VoiceMailScreen)))
    {
      allowed = RADialer.isCasInteractionAllowed();
      return allowed;
    }
    // The VMKeypadScreen is always refused. MessagesScreen and ParticipantPickerScreen are refused
    // only when no messages UI is needed. Every other page is allowed.
    if (((fragment instanceof VMKeypadScreen)) || ((((fragment instanceof MessagesScreen)) || ((fragment instanceof ParticipantPickerScreen))) && (!isMessagesUiNeeded())))
      return allowed;
    RADialer.isProvisioned();
    return true;
  }

  private void updateInCallScreenJustUpFromBackground(Fragment fragment)
  {
    // Clears the just-up-from-background flag as soon as any page other than InCallScreen is
    // shown.
    RADialerUIEngine engine = RADialerUIEngine.getInstance();
    if (engine != null)
    {
      boolean justUpFromBackground = engine.isInCallScreenJustUpFromBackground();
      if ((justUpFromBackground) && (!(fragment instanceof InCallScreen)))
        engine.setInCallScreenJustUpFromBackground(false);
    }
  }

  /**
   * Three cases, keyed by tag. A new tag appends the fragment, so it gets the next pager position.
   * An existing tag with a non-persistent fragment swaps the new fragment into the old one's
   * position. An existing tag with a persistent fragment keeps the old fragment and only drops
   * both from the non-persistent list. Example: if tag x sits at position 2, re-adding x as
   * non-persistent puts the new fragment at mListFragments[2], so back stack entries stay valid.
   */
  public void addView(Fragment fragment, String tag, boolean isValidatedAdapter, boolean isFragmentPersistent)
  {
    Fragment existing = (Fragment)this.mViewMap.get(tag);
    if (existing == null)
    {
      if ((!isFragmentPersistent) && (!this.mNonPersistentViewList.contains(fragment)))
        this.mNonPersistentViewList.add(fragment);
      this.mListFragments.add(fragment);
      this.mViewMap.put(tag, fragment);
    }
    else if (!isFragmentPersistent)
    {
      int index = this.mNonPersistentViewList.indexOf(existing);
      if (index >= 0)
        this.mNonPersistentViewList.set(index, fragment);
      else
        this.mNonPersistentViewList.add(fragment);
      this.mListFragments.set(this.mListFragments.indexOf(existing), fragment);
      this.mViewMap.put(tag, fragment);
    }
    else
    {
      this.mNonPersistentViewList.remove(existing);
      this.mNonPersistentViewList.remove(fragment);
    }
    refreshAllViews();
  }

  public boolean isNavigationBackToPageAllowed(int page)
  {
    boolean allowed = false;
    // Both out-of-range cases log and return false. The -1 that popBackStackView uses for nothing
    // found ends up here.
    if (page < 0)
    {
      AxLog.e("ViewManager.isPagePermitted(): Invalid page index. page=%d\n", page);
    }
    else if (page >= this.mListFragments.size())
    {
      AxLog.e("ViewManager.isPagePermitted(): Invalid page index. page=%d mListFragments.size=%d\n", page, this.mListFragments.size());
    }
    else
    {
      Fragment fragment = (Fragment)this.mListFragments.get(page);
      allowed = isNavigationAllowedToPage(fragment);
    }
    return allowed;
  }

  /**
   * Empty means no entry is navigable, not that the stack has zero items. Example: stack [0,3]
   * with both pages disallowed returns true.
   */
  public synchronized boolean isBackStackEmpty()
  {
    boolean empty = true;
    Iterator iterator = this.mBackStack.iterator();
    while (iterator.hasNext())
      if (isNavigationBackToPageAllowed(((Integer)iterator.next()).intValue()))
      {
        empty = false;
        return empty;
      }
    return empty;
  }

  public boolean isPageActive(Fragment page)
  {
    Fragment currentPage = getCurrentPageFragment();
    return (currentPage != null) && (currentPage.equals(page));
  }

  public void refreshAllViews()
  {
    this.mPagerAdapter.notifyDataSetChanged();
  }

  public boolean popBackStackView()
  {
    return popBackStackView(true);
  }

  /**
   * Popped entries are not re-pushed, because showView is called without addToBackStack.
   */
  public synchronized boolean popBackStackView(boolean isScroll)
  {
    int prevPage = -1;
    while (!this.mBackStack.empty())
    {
      prevPage = ((Integer)this.mBackStack.pop()).intValue();
      Fragment fragment = (Fragment)this.mListFragments.get(prevPage);
      // A finished in-call page is skipped. If nothing is left below it, key code 4 (back) goes to
      // the activity and the method returns false without showing a page.
      if (((fragment instanceof InCallScreen)) && (RADialerUIEngine.getInstance().getUIState().isMidcallScreenDone()))
      {
        if (this.mBackStack.empty())
        {
          RADialer.getInstance().onKeyUp(4, null);
          return false;
        }
        prevPage = -1;
        continue;
      }
      // Any page other than a video page stops the search here.
      if (!(fragment instanceof VideoScreen))
        break;
      VideoManager videoManager = RegisterService.getService().getVideoManager();
      // A video page is kept only while video is active; otherwise it is skipped like a finished
      // call.
      if (videoManager.getVideoActive())
        break;
      if (this.mBackStack.empty())
      {
        RADialer.getInstance().onKeyUp(4, null);
        return false;
      }
      prevPage = -1;
    }
    // A disallowed page has already been popped, so it is dropped and no further entries are
    // tried. Example: stack [1,4] with 4 a finished InCallScreen pops 4, then pops and shows 1.
    boolean allowed = isNavigationBackToPageAllowed(prevPage);
    if (allowed)
      showView(Integer.valueOf(prevPage), isScroll);
    else
      AxLog.d("ViewManager.popBackStackView(): Back navigation to page not permitted, skipping this page. prevPage=%d\n", prevPage);
    return allowed;
  }

  public void removeView(Fragment page)
  {
    AxLog.d("ViewManager.removeView:" + page);
    int index = this.mListFragments.indexOf(page);
    if (index == -1)
    {
      AxLog.e("ViewManager.removeView(): Not found. page=%s\n", page);
      return;
    }
    // Removes only the first tag mapped to this fragment and breaks straight after, so the map is
    // never iterated again after the removal.
    Iterator iterator = this.mViewMap.entrySet().iterator();
    while (true)
    {
      if (iterator.hasNext())
      {
        Map.Entry entry = (Map.Entry)iterator.next();
        if (entry.getValue() != page)
          continue;
        this.mViewMap.remove(entry.getKey());
      }
      this.mListFragments.remove(index);
      synchronized (this)
      {
        // Walks from the top so removals do not shift unvisited entries. Entries for the removed
        // position are dropped and higher ones shift down by one. Example: removing position 2
        // turns [1,2,5] into [1,4].
        for (int i = this.mBackStack.size() - 1; i >= 0; i--)
        {
          int entryIndex = this.mBackStack.get(i).intValue();
          if (entryIndex == index)
            this.mBackStack.remove(i);
          else if (entryIndex > index)
            this.mBackStack.set(i, Integer.valueOf(entryIndex - 1));
        }
      }
      this.mNonPersistentViewList.remove(page);
      this.mPagerAdapter.notifyDataSetChanged();
      // Keeps mCurrentPage on the same fragment after the shift. If the removed page was current,
      // the previous position becomes current; removing position 0 while it is current gives -1.
      if (this.mCurrentPage >= index)
        this.mCurrentPage = (-1 + this.mCurrentPage);
      break;
    }
  }

  public void showView(Integer pos, boolean isScroll)
  {
    showView(pos, isScroll, false);
  }

  public void showView(Integer pos, boolean isScroll, boolean addToBackStack)
  {
    if (pos.intValue() >= 0)
    {
      boolean isResumed = true;
      // Re-showing the current page, or showing the first page, sends no deselect.
      if ((this.mCurrentPage != pos.intValue()) && (this.mCurrentPage != -1))
      {
        Fragment currentPage = (Fragment)this.mListFragments.get(this.mCurrentPage);
        if ((currentPage instanceof PageChangeAware))
        {
          isResumed = currentPage.isResumed();
          AxLog.d("ViewManager.showView(): mCurrentPage=%d f.isInLayout=%s f.isHidden=%s f.isRemoving=%s f.isResumed=%s\n", this.mCurrentPage, currentPage.isInLayout() ? "true" : "false", currentPage.isVisible() ? "true" : "false", currentPage.isHidden() ? "true" : "false", currentPage.isRemoving() ? "true" : "false", isResumed ? "true" : "false");
          ((PageChangeAware)currentPage).onPageDeselected();
        }
      }
      // If the outgoing page is not resumed, the pager jumps without animation even when scrolling
      // was asked for. Pages that are not PageChangeAware count as resumed.
      if ((isScroll) && (!isResumed))
        this.mViewPager.setCurrentItem(pos.intValue(), false);
      else
        this.mViewPager.setCurrentItem(pos.intValue(), isScroll);
      // Must run before onPageSelected so the new page already sees itself as current through
      // getCurrentPage.
      setCurrentPage(pos.intValue(), addToBackStack);
      Fragment newPage = (Fragment)this.mListFragments.get(pos.intValue());
      if ((newPage instanceof PageChangeAware))
        ((PageChangeAware)newPage).onPageSelected();
      updateInCallScreenJustUpFromBackground(newPage);
    }
    else
    {
      AxLog.e("ViewManager.showView(): Invalid position. pos=%d\n", pos);
    }
  }

  public void showView(String tag, boolean isScroll)
  {
    showView(tag, isScroll, false);
  }

  public void showView(String tag, boolean isScroll, boolean addToBackStack)
  {
    Fragment fragment = (Fragment)this.mViewMap.get(tag);
    // An unknown tag does nothing.
    if (fragment != null)
    {
      int index = this.mListFragments.indexOf(fragment);
      showView(Integer.valueOf(index), isScroll, addToBackStack);
    }
  }

  public boolean updateViewMapKeyTag(String oldKeyTag, String newKeyTag)
  {
    Fragment fragment = (Fragment)this.mViewMap.get(oldKeyTag);
    boolean updated;
    if (fragment != null)
    {
      removeViewMapItem(oldKeyTag);
      // Overwrites any fragment already stored under newKeyTag; the list and pager positions are
      // unchanged.
      this.mViewMap.put(newKeyTag, fragment);
      updated = true;
    }
    else
    {
      updated = false;
    }
    return updated;
  }

  public boolean removeViewMapItem(String keyTag)
  {
    // Matches keys by their string form and removes at most one; returns whether a key matched.
    Iterator iterator = this.mViewMap.keySet().iterator();
    while (iterator.hasNext())
      if (iterator.next().toString().equals(keyTag))
      {
        iterator.remove();
        return true;
      }
    return false;
  }

  public MainScreenPagerAdapter getPageAdapter()
  {
    return this.mPagerAdapter;
  }

  public ViewPager getViewPager()
  {
    return this.mViewPager;
  }

  public Fragment getFragmentByTag(String tag)
  {
    return (Fragment)this.mViewMap.get(tag);
  }

  public int getPageIndex(String tag)
  {
    Fragment fragment = (Fragment)this.mViewMap.get(tag);
    // -1 for an unknown tag, or when the mapped fragment is no longer in the list.
    return fragment != null ? this.mListFragments.indexOf(fragment) : -1;
  }

  public void setCurrentPage(int index)
  {
    setCurrentPage(index, false);
  }

  public Fragment getPageByPosition(int pos)
  {
    return (Fragment)this.mListFragments.get(pos);
  }

  public synchronized void setCurrentPage(int index, boolean addToBackStack)
  {
    // The previous page is pushed only if one was shown; synchronized with the other back stack
    // methods.
    if ((addToBackStack) && (this.mCurrentPage != -1))
      this.mBackStack.push(Integer.valueOf(this.mCurrentPage));
    this.mCurrentPage = index;
  }

  public int getCurrentPage()
  {
    return this.mCurrentPage;
  }

  public Fragment getCurrentPageFragment()
  {
    return this.mCurrentPage != -1 ? (Fragment)this.mListFragments.get(this.mCurrentPage) : null;
  }

  public String getCurrentPageTag()
  {
    if (this.mCurrentPage != -1)
    {
      Fragment currentFragment = (Fragment)this.mListFragments.get(this.mCurrentPage);
      // Reverse lookup by identity that returns the first matching key. It returns null when no
      // page is shown or the current fragment has no tag.
      Iterator iterator = this.mViewMap.entrySet().iterator();
      while (iterator.hasNext())
      {
        Map.Entry entry = (Map.Entry)iterator.next();
        if (entry.getValue() == currentFragment)
          return (String)entry.getKey();
      }
    }
    return null;
  }

  public MainScreenPagerAdapter getPagerAdapter()
  {
    return this.mPagerAdapter;
  }

  public void setPagerAdapter(MainScreenPagerAdapter mPagerAdapter)
  {
    // Only replaces the field; the pager keeps the adapter it was given, while refreshAllViews
    // notifies the new one.
    this.mPagerAdapter = mPagerAdapter;
  }

  /**
   * Pager that never intercepts or consumes touch events, so swipes do not turn pages. Only
   * setCurrentItem calls from showView move it.
   */
  public class UninterceptableViewPager extends ViewPager
  {
    public UninterceptableViewPager(Context context)
    {
      super(context);
    }

    public boolean onInterceptTouchEvent(MotionEvent event)
    {
      return false;
    }

    public boolean onTouchEvent(MotionEvent event)
    {
      return false;
    }
  }
}
