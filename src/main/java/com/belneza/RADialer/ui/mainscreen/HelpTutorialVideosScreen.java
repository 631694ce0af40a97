/*
 * Shows the tutorial videos known to the TutorialVideosManager singleton in a pull-to-refresh list
 * and plays a tapped one full screen. When the page is selected, the screen registers as the
 * manager's observer and then starts or joins a load, or rebinds its cached list. The observer
 * callbacks swap in a new TutorialVideosAdapter that shows a loading message, the video titles, a
 * no-videos message or the error text. mVideos holds the list that clicks map to, and it is null
 * while loading or when no videos were found. The observer is removed in onPause and the cache is
 * dropped in onDestroy.
 */
package com.belneza.RADialer.ui.mainscreen;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belneza.RADialer.R;
import com.belneza.RADialer.TutorialVideosManager;
import com.belneza.RADialer.TutorialVideosManagerObserver;
import com.belneza.RADialer.Video;
import com.belneza.RADialer.ui.PullToRefreshListView;
import com.belneza.RADialer.ui.slidingmenu.framework.ActionBar;
import com.belneza.RADialer.ui.slidingmenu.framework.RADialerMainScreenAbstract;
import com.belneza.RADialer.ui.slidingmenu.framework.SlidingBaseActivity;

import java.util.List;

public class HelpTutorialVideosScreen extends RADialerMainScreenAbstract implements AdapterView.OnItemClickListener,
        TutorialVideosManagerObserver {
    private PullToRefreshListView mTutorialVideosList;
    private Activity mActivity;
    /**
     * The current video list that clicks map to; null means there is nothing to play.
     */
    protected List<Video> mVideos;

    public HelpTutorialVideosScreen(int titleId, SlidingBaseActivity mContext) {
        super(HelpTutorialVideosScreen.class, titleId, mContext);
        // Retained across activity recreation, so a loaded mVideos survives and onPageSelected can
        // rebind it without a new download.
        setRetainInstance(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
    }

    @Override
    public void loadHeader() {
        super.createHeader(R.layout.screen_header_no_right_icon);
    }

    @Override
    public void setContentMenu() {
        mActionBar.setMenuButtonCallBack(R.id.img_home, new ActionBar.MenuCallBack() {
            @Override
            public void doAction() {
                backToPreviousScreen();
            }
        });
        mActionBar.setMenuButtonCallBack(R.id.img_previous, new ActionBar.MenuCallBack() {
            @Override
            public void doAction() {
                backToPreviousScreen();
            }
        });
        mActionBar.setTitle(R.id.tv_primary_title);
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mActivity = getActivity();
        mRootView = inflater.inflate(R.layout.help_tutorial_videos_list, container, false);
        mTutorialVideosList = (PullToRefreshListView) mRootView
                .findViewById(R.id.tutorial_videos_list_view);
        mTutorialVideosList.setOnItemClickListener(this);
        // Pulling asks the manager to refresh with true. The refresh indicator is cleared right
        // after the request, and list content changes arrive through the observer callbacks.
        mTutorialVideosList.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                TutorialVideosManager.getInstance().refresh(true);
                mTutorialVideosList.onRefreshComplete();
            }
        });
        return mRootView;
    }

    @Override
    public void onPageSelected() {
        super.onPageSelected();
        // Paired with removeObserver in onPause.
        TutorialVideosManager.getInstance().addObserver(this);
        // With no cached list, start or join a load. With a cached list but no adapter, as after
        // the view was rebuilt, bind the list directly.
        if ( mVideos == null ) {
            startVideoIndexDownload();
        }
        else if ( mTutorialVideosList.getAdapter() == null ) {
            mTutorialVideosList.setAdapter(new TutorialVideosAdapter(mActivity, mVideos));
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        TutorialVideosManager.getInstance().removeObserver(this);
    }
    
    @Override
    public void onDestroy() {
        mVideos = null;
        super.onDestroy();
    }

    private void startVideoIndexDownload() {
        TutorialVideosManager m = TutorialVideosManager.getInstance();
        // The manager's state is read while holding its monitor, so the three checks agree with
        // any code that locks the same instance.
        synchronized ( m ) {
            // A load is in progress: show the loading row and wait for the success or failure
            // callback.
            if( m.isLoading() ) {
                mTutorialVideosList.setAdapter(new TutorialVideosAdapter(mActivity, "Loading..."));
            }
            else if( m.getVideos() == null ) {
                // Nothing is loaded yet: ask the manager to load with false, and the results come
                // back through the observer callbacks.
                m.refresh(false);
            }
            else {
                // Already loaded: reuse the manager's list exactly as if it had just arrived.
                onLoadingSuccessful(m.getVideos());
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Needs a video list and skips position 0. Position n plays entry n-1, so position 1 plays
        // the first video.
        if( parent.getId() == R.id.tutorial_videos_list_view && mVideos != null && 
            position > 0 ) {
            Video video = mVideos.get(position-1);
            startVideo(video);
        }
    }

    private void startVideo(Video video) {
        // Playback is delegated to the manager with this screen's activity and the video's URL.
        TutorialVideosManager.playVideoFullscreen(mActivity, video.getUrl());
    }

    @Override
    public void onScreenSlidingCompleted() {
    }
    /*
     *  TutorialVideosManagerObserver implementation
     */

    @Override
    public void onLoadingStarted() {
        // Clearing mVideos makes taps do nothing until a list arrives.
        mVideos = null;
        mTutorialVideosList.setAdapter(new TutorialVideosAdapter(mActivity, "Loading..."));
    }

    @Override
    public void onLoadingSuccessful(List<Video> availableVideos) {
        mVideos = availableVideos;
        // An empty list is treated like null: mVideos becomes null and a single "No videos found."
        // row is shown, so clicks are ignored.
        if ( mVideos == null || mVideos.size() == 0 ) {
            mVideos = null;
            mTutorialVideosList.setAdapter(new TutorialVideosAdapter(mActivity, "No videos found."));
        }
        else {
            mTutorialVideosList.setAdapter(new TutorialVideosAdapter(mActivity, mVideos));
        }
    }

    @Override
    public void onLoadingFailed(String errorMessage) {
        // The error text is shown as the only row, and mVideos is left as it was.
        mTutorialVideosList.setAdapter(new TutorialVideosAdapter(mActivity, errorMessage));
    }
    
    /*
     *  TutorialVideosAdapter
     */

    private class TutorialVideosAdapter extends BaseAdapter {
        /**
         * The adapter has two modes, set by its constructor: a video list, or a single message row
         * when built with a string. This field shadows the screen's mVideos.
         */
        private List<Video> mVideos;
        private Context mContext;
        private String mMessage;

        public TutorialVideosAdapter(Context context, List<Video> videos) {
            mVideos = videos;
            mContext = context;
        }
        
        public TutorialVideosAdapter(Context context, String message) {
            mContext = context;
            mMessage = message;
        }

        @Override
        public int getCount() {
            // Returns the video count when a list is set, otherwise one row for a message,
            // otherwise zero. A message adapter reports 1 and a three-video adapter reports 3.
            return mVideos != null ? mVideos.size() : mMessage != null ? 1 : 0;
        }

        @Override
        public Object getItem(int position) {
            return mVideos != null ? mVideos.get(position) : mMessage != null ? mMessage : null;
        }

        @Override
        public long getItemId(int position) {
            // Row ids come from the hash code of the video or of the message.
            return mVideos != null ? mVideos.get(position).hashCode() : mMessage != null ? mMessage.hashCode() : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            // Reuses a recycled row when one is offered, and always rebinds it afterwards.
            if (convertView != null) {
                view = convertView;
            } else {
                view = newView(parent);
            }
            bindView(view, position);
            return view;
        }

        private View newView(ViewGroup parent) {
            final View view = ((LayoutInflater)
                mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
                    inflate(R.layout.help_list_item, parent, false);
            return view;
        }

        private void bindView(View view, int position) {
            TextView videoTv = (TextView) view.findViewById(R.id.support_case_tv);
            // Rows show the video's title, or the message in single-row mode.
            if ( mVideos != null ) {
                videoTv.setText(mVideos.get(position).getTitle());
            }
            else if ( mMessage != null ) {
                videoTv.setText(mMessage);
            }
        }
    }

}
