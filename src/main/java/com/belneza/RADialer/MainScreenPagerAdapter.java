package com.belneza.RADialer;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.belneza.RADialer.ui.slidingmenu.framework.SlidingFragmentActivity;
import com.belneza.RADialer.ui.slidingmenu.framework.ViewManager;

import java.util.ArrayList;

/**
 * Shows ViewManager's page list, which ViewManager changes before it calls
 * notifyDataSetChanged. A page is known by its fragment object, not by its position: the list
 * gets pages replaced in place and removed. The support library's two fragment pager adapters key
 * their fragments and saved states by position, so neither fits. A page scrolled out of reach is
 * detached and keeps its fragment; a page gone from the list is removed.
 */
public class MainScreenPagerAdapter extends PagerAdapter
{
  private final FragmentManager mFragmentManager;
  private final ArrayList<Fragment> mPages;
  private FragmentTransaction mCurTransaction = null;
  private Fragment mCurrentPrimaryItem = null;

  /**
   * pages is the view manager's own list.
   */
  public MainScreenPagerAdapter(SlidingFragmentActivity context, ViewManager viewManager, FragmentManager fragmentManager, ArrayList<Fragment> pages)
  {
    this.mFragmentManager = fragmentManager;
    this.mPages = pages;
  }

  public Fragment getItem(int position)
  {
    return this.mPages.get(position);
  }

  public int getCount()
  {
    return this.mPages.size();
  }

  /**
   * A page still in the list moves to its new index; any other is dropped.
   */
  public int getItemPosition(Object object)
  {
    int position = this.mPages.indexOf(object);
    return position >= 0 ? position : POSITION_NONE;
  }

  private FragmentTransaction getTransaction()
  {
    if (this.mCurTransaction == null)
      this.mCurTransaction = this.mFragmentManager.beginTransaction();
    return this.mCurTransaction;
  }

  public Object instantiateItem(ViewGroup container, int position)
  {
    Fragment fragment = getItem(position);
    if (fragment.isDetached())
      getTransaction().attach(fragment);
    else if (!fragment.isAdded())
      getTransaction().add(container.getId(), fragment);
    if (fragment != this.mCurrentPrimaryItem)
    {
      fragment.setMenuVisibility(false);
      fragment.setUserVisibleHint(false);
    }
    return fragment;
  }

  public void destroyItem(ViewGroup container, int position, Object object)
  {
    Fragment fragment = (Fragment)object;
    if (this.mPages.contains(fragment))
      getTransaction().detach(fragment);
    else
      getTransaction().remove(fragment);
    if (fragment == this.mCurrentPrimaryItem)
      this.mCurrentPrimaryItem = null;
  }

  public void setPrimaryItem(ViewGroup container, int position, Object object)
  {
    Fragment fragment = (Fragment)object;
    if (fragment != this.mCurrentPrimaryItem)
    {
      if (this.mCurrentPrimaryItem != null)
      {
        this.mCurrentPrimaryItem.setMenuVisibility(false);
        this.mCurrentPrimaryItem.setUserVisibleHint(false);
      }
      if (fragment != null)
      {
        fragment.setMenuVisibility(true);
        fragment.setUserVisibleHint(true);
      }
      this.mCurrentPrimaryItem = fragment;
    }
  }

  public void finishUpdate(ViewGroup container)
  {
    if (this.mCurTransaction != null)
    {
      this.mCurTransaction.commitAllowingStateLoss();
      this.mCurTransaction = null;
      this.mFragmentManager.executePendingTransactions();
    }
  }

  public boolean isViewFromObject(View view, Object object)
  {
    return ((Fragment)object).getView() == view;
  }
}
