package com.belneza.RADialer.ui.mainscreen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belneza.RADialer.R;
import com.belneza.RADialer.calendar.CalendarEventManager;
import com.belneza.RADialer.calendar.dao.MeetingDAO;
import com.belneza.RADialer.search.adapter.MeetingsSearchAdapter;
import com.belneza.RADialer.ui.slidingmenu.framework.ActionBar;
import com.belneza.RADialer.ui.slidingmenu.framework.RADialerMainScreenAbstract;
import com.belneza.RADialer.ui.slidingmenu.framework.SlidingBaseActivity;

import java.util.ArrayList;

/**
 * The Today section: the meetings that CalendarEventManager holds, under a header per day, each
 * with a Join button while it has a dial-in. A tap opens the meeting's detail. The list is read
 * again on every resume and whenever the manager reports a change.
 */
public class MeetingsScreen extends RADialerMainScreenAbstract
        implements CalendarEventManager.CalendarDataObserver, AdapterView.OnItemClickListener {

    private MeetingsSearchAdapter mListAdapter;

    public MeetingsScreen(int titleRes, SlidingBaseActivity context) {
        super(MeetingsScreen.class, titleRes, context);
        setRetainInstance(true);
        mListAdapter = new MeetingsSearchAdapter(context, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CalendarEventManager.getInstance(mContext).registerDataObserver(this);
    }

    @Override
    public void onDestroy() {
        CalendarEventManager.getInstance(mContext).unregisterDataObserver(this);
        super.onDestroy();
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.meeting_list_layout, container, false);
        ListView listView = (ListView) mRootView.findViewById(android.R.id.list);
        listView.setAdapter(mListAdapter);
        listView.setOnItemClickListener(this);
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        onCalendarEventListChanged();
    }

    @Override
    public void loadHeader() {
        super.createHeader(R.layout.screen_header_no_right_icon);
    }

    @Override
    public void setContentMenu() {
        super.setHomeAction(new ActionBar.MenuCallBack() {

            @Override
            public void doAction() {
                onClickHome();
            }
        });
        mActionBar.setTitle(R.id.tv_primary_title);
    }

    @Override
    public void onScreenSlidingCompleted() {
    }

    /**
     * Runs on the main thread, where the manager's query hands back its result.
     */
    @Override
    public void onCalendarEventListChanged() {
        ArrayList<MeetingDAO.MeetingEvent> meetings = new ArrayList<MeetingDAO.MeetingEvent>();
        MeetingDAO.MeetingCursor cursor = CalendarEventManager.getInstance(mContext).retrieveMeetings();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                meetings.add(cursor.getMeeting());
            }
            cursor.close();
        }
        mListAdapter.changeData(meetings);
    }

    /**
     * Header rows are disabled, so only a meeting row reaches here.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MeetingDAO.MeetingEvent meeting = (MeetingDAO.MeetingEvent) mListAdapter.getItem(position);
        mContext.switchContentView(new CalendarEventDetailScreen(mContext, meeting.getEventId()), true, true, false);
    }
}
