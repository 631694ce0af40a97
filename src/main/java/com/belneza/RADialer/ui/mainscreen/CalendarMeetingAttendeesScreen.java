/*
 * Lists a meeting's attendees and opens a contact detail screen for the one that is tapped, looked
 * up by attendee name. The list passed to the constructor backs both the adapter and onItemClick,
 * so a row position is also an index into mAttendees. onCreateContentView inflates a layout
 * containing a ListView with the android list id and attaches the adapter built in the
 * constructor.
 */
package com.belneza.RADialer.ui.mainscreen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.belneza.RADialer.R;
import com.belneza.RADialer.RADialer;
import com.belneza.RADialer.calendar.dao.MeetingDAO;
import com.belneza.RADialer.ui.slidingmenu.framework.ActionBar;
import com.belneza.RADialer.ui.slidingmenu.framework.RADialerMainScreenAbstract;
import com.belneza.RADialer.ui.slidingmenu.framework.SlidingBaseActivity;

import java.util.List;

public class CalendarMeetingAttendeesScreen extends RADialerMainScreenAbstract
        implements AdapterView.OnItemClickListener {

    private List<MeetingDAO.MeetingAttendee> mAttendees;
    private ListView mListView;
    private ArrayAdapter<MeetingDAO.MeetingAttendee> mListAdapter;

    public CalendarMeetingAttendeesScreen(SlidingBaseActivity context, List<MeetingDAO.MeetingAttendee> attendees) {
        super(CalendarMeetingAttendeesScreen.class, R.string.meeting_attendees_title, context);
        setRetainInstance(true);
        mAttendees = attendees;
        // ArrayAdapter with simple_list_item_1 shows each attendee through its toString, and
        // overriding isEnabled to return true makes every row clickable.
        mListAdapter = new ArrayAdapter<MeetingDAO.MeetingAttendee>(mContext,
                android.R.layout.simple_list_item_1, mAttendees) {
            @Override
            public boolean isEnabled(int position) {
                return true;
            }
        };
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.meeting_attendee_list_layout, container, false);
        mListView = (ListView)mRootView.findViewById(android.R.id.list);
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(this);
        return mRootView;
    }

    @Override
    public void loadHeader() {
        super.createHeader(R.layout.screen_header_no_right_icon);
    }

    @Override
    public void setContentMenu() {
        // The home button here is wired through setMenuButtonCallBack on img_home and returns to
        // the previous content view.
        mActionBar.setMenuButtonCallBack(R.id.img_home, new ActionBar.MenuCallBack() {

            @Override
            public void doAction() {
                RADialer activity = (RADialer)getActivity();
                if (activity != null) {
                    activity.switchToPreviousContentView();
                }
            }
        });
        mActionBar.setTitle(R.id.tv_primary_title);
    }

    @Override
    public void onScreenSlidingCompleted() {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // The position indexes mAttendees directly because the adapter wraps that same list.
        startDetailCalendarAttendee(mAttendees.get(position).getName(), DetailContactScreen.TYPE_DETAIL_CALENDAR_ATTENDEE);
    }

    /**
     * Builds the same bundle as the meeting detail screen, with the detail type under "typeDetail"
     * and the attendee name under "contactName".
     */
    public void startDetailCalendarAttendee(String name, int typeDetail) {
        Bundle bundle = new Bundle();
        bundle.putInt("typeDetail", typeDetail);
        bundle.putString("contactName", name);
        DetailContactScreen fragment = DetailContactScreen.initializeDetailContactScreen(bundle, -1, mContext);

        mContext.switchContentView(fragment, "DetailContact", true, true, false);
    }
}
