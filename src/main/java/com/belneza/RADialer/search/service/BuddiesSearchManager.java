/*
 * Runs buddy searches against the presence UI engine on a background AsyncTask and passes the
 * results to a SearchResultObserver. doSearch cancels any running query, then starts a new
 * BuddiesQueryTask with the filter id and search text as string parameters. The task chooses
 * between a flat name search and a grouped search, then wraps both lists in a
 * BuddiesSearchResultSet. The engine is looked up lazily through RegisterService and cached on the
 * shared singleton, so once one search finds it, later searches reuse it.
 */
package com.belneza.RADialer.search.service;

import android.content.Context;
import android.os.AsyncTask;

import com.belneza.RADialer.PresenceUIEngine;
import com.belneza.RADialer.RADialerUIEngine;
import com.belneza.RADialer.RegisterService;
import com.belneza.RADialer.search.SearchResultObserver;
import com.belneza.RADialer.search.SearchResultSet;
import com.belneza.RADialer.search.SearchTask;
import com.belneza.RADialer.search.SearchableService;
import com.belneza.RADialer.ui.PeUIBuddy;
import com.belneza.RADialer.ui.PeUIGroup;

import java.util.ArrayList;

public class BuddiesSearchManager implements SearchableService {
  private static BuddiesSearchManager theInstance;

  private PresenceUIEngine mPeUIEngine;
  private BuddiesQueryTask mQueryTask;

  public static BuddiesSearchManager getInstance() {
    if (theInstance == null) {
      theInstance = new BuddiesSearchManager();
    }
    return theInstance;
  }

  private BuddiesSearchManager() {
  }

  /**
   * Fills mPeUIEngine only while it is still null; if the service or its UI engine is absent, the
   * field stays null and the next search tries again.
   */
  private void getPeUIEngine() {
    if (mPeUIEngine == null) {
      RegisterService service = RegisterService.getService();
      if (service != null) {
        RADialerUIEngine raUIEngine = service.getUIEngine();
        if (raUIEngine != null) {
          mPeUIEngine = raUIEngine.getPeUIEngine();
        }
      }
    }
  }

  @Override
  public boolean doSearch(Context context, SearchResultObserver listener, long reqId, String searchText,
      Object extensionData) {
    // Holding the monitor makes cancel-and-replace atomic, so mQueryTask never keeps an older task
    // running; a cancelled AsyncTask skips onPostExecute, so only the newest request reports back.
    synchronized (this) {
      if (mQueryTask != null) {
        mQueryTask.cancel(true);
        mQueryTask = null;
      }

      mQueryTask = new BuddiesQueryTask(context, listener, reqId);

      // Extension data that is not an Integer leaves -1, which the task treats as a plain name
      // search; for example, extensionData 7 is sent as "7" and runs a grouped search for filter
      // 7.
      int filterId = -1;
      if (extensionData != null && extensionData instanceof Integer) {
        filterId = (Integer) extensionData;
      }

      // From Honeycomb on, plain execute runs tasks one after another, so the thread pool executor
      // is requested explicitly.
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
        mQueryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(filterId), searchText);
      } else {
        mQueryTask.execute(String.valueOf(filterId), searchText);
      }
    }
    return true;
  }

  /**
   * Carries ready-made lists instead of a cursor, so the superclass gets null and callers read the
   * lists below.
   */
  public final static class BuddiesSearchResultSet extends SearchResultSet<PeUIGroup> {
    private static final String[] DISPLAY_NAMES = new String[] { "_id", "displayName", "buddies" };

    private ArrayList<PeUIGroup> mGroups;
    private ArrayList<PeUIBuddy> mBuddies;

    /**
     * Null lists become empty ones, so getGroups and getBuddies never return null.
     */
    public BuddiesSearchResultSet(ArrayList<PeUIGroup> groups, ArrayList<PeUIBuddy> buddies, int indexingColumn) {
      super(null, indexingColumn);
      mGroups = groups;
      if (mGroups == null)
        mGroups = new ArrayList<PeUIGroup>();
      mBuddies = buddies;
      if (mBuddies == null)
        mBuddies = new ArrayList<PeUIBuddy>();
    }

    public ArrayList<PeUIGroup> getGroups() {
        return mGroups;
    }

    public ArrayList<PeUIBuddy> getBuddies() {
      return mBuddies;
    }

    @Override
    protected PeUIGroup populateObject() {
      // no cursor is being passed so this shouldn't be called
      return null;
    }

    @Override
    public String[] getColumnNames() {
      return DISPLAY_NAMES;
    }
  }

  /**
   * Inner rather than static so it can use the manager's cached engine and getPeUIEngine.
   */
  private final class BuddiesQueryTask extends SearchTask {
    public BuddiesQueryTask(Context context, SearchResultObserver observer, long reqId) {
      super(SearchType.BUDDIES_SEARCH, context, observer, reqId);
    }

    @Override
    protected SearchResultSet<?> doInBackground(String... params) {
      if (this.isCancelled()) {
        return null;
      }
      int filterId = Integer.parseInt(params[0]);
      String searchText = null;

      if (params != null && params.length > 0) {
        searchText = params[1];
      }

      ArrayList<PeUIGroup> groups = new ArrayList<PeUIGroup>();
      ArrayList<PeUIBuddy> buddies = new ArrayList<PeUIBuddy>();

      // A null search text leaves both lists empty, and the empty set still reaches the listener.
      if (searchText != null) {
        getPeUIEngine();
        if (mPeUIEngine != null) {
          // Only one list is filled per search: buddies for -1, groups for any other filter id.
          if (filterId == -1) {
            buddies = mPeUIEngine.getFilterBuddiesByName(searchText);
          } else {
            groups = mPeUIEngine.getGroupsWithFilterBuddies(filterId, searchText);
          }
        }
      }
      return doInBackgroundFinished(new BuddiesSearchResultSet(groups, buddies, 1));
    }

    @Override
    protected void onPostExecute(SearchResultSet<?> result) {
      if (mListener != null) {
        mListener.onSearchComplete(mSearchType, mReqId, result, null);
      }
    }
  }
}
