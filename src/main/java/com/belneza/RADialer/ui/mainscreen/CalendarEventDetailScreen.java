/*
 * Shows the details of one calendar meeting, looked up by event id, and turns taps on its rows
 * into calls, further screens or the system calendar view. onResume reads the meeting and its
 * attendee list and fills the summary, dial-in, conference URL, attendees, notes and status
 * sections, parsing most dial-in fields out of the event description. Each tappable row stores its
 * payload (number, URL, organizer, attendee list or notes) as its view tag, and onClick and
 * onLongClick read those tags back by view id. The nested notes screen and the attendee list
 * screen are pushed onto the activity's content stack and go back through
 * switchToPreviousContentView. onCreateContentView must have set mRootView before onResume runs,
 * because onResume looks up every view through it.
 */
package com.belneza.RADialer.ui.mainscreen;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belneza.RADialer.R;
import com.belneza.RADialer.RADialer;
import com.belneza.RADialer.calendar.CalendarEventManager;
import com.belneza.RADialer.calendar.CalendarUtils;
import com.belneza.RADialer.calendar.dao.MeetingDAO;
import com.belneza.RADialer.calendar.internal.CalendarConstants;
import com.belneza.RADialer.ui.slidingmenu.framework.ActionBar;
import com.belneza.RADialer.ui.slidingmenu.framework.RADialerMainScreenAbstract;
import com.belneza.RADialer.ui.slidingmenu.framework.SlidingBaseActivity;
import com.belneza.RADialer.util.NewRelicHelpers;

import java.util.List;

public class CalendarEventDetailScreen extends RADialerMainScreenAbstract
        implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Calendar event id fixed at construction; it keys both the meeting and attendee lookups in
     * onResume and the provider URI opened from the header icon.
     */
    private long mEventId;

    /**
     * Read-only screen that shows the full meeting description it receives at construction, with a
     * header that has no right icon and a home action that returns to the previous content view.
     */
    private static class CalendarEventDetailNotesScreen extends RADialerMainScreenAbstract {

        private String mNotes;

        public CalendarEventDetailNotesScreen(SlidingBaseActivity context, String notes) {
            super(CalendarEventDetailNotesScreen.class, R.string.meeting_notes_title, context);
            // Retaining the instance keeps the notes passed to the constructor when the activity
            // is re-created, since they are not written to any Bundle.
            setRetainInstance(true);
            mNotes = notes;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            this.setHasOptionsMenu(false);
        }

        @Override
        protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.meeting_detail_full_notes_layout, container, false);
            TextView tv = (TextView) view.findViewById(R.id.meeting_detail_notes_text);
            tv.setText(mNotes);
            return view;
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
                    RADialer activity = (RADialer) getActivity();
                    if (activity != null) {
                        activity.switchToPreviousContentView();
                    }
                }
            });
            mActionBar.setTitle(R.id.tv_primary_title);
        }

        @Override
        public void onScreenSlidingCompleted() {
            // nothing to do here
        }
    }

    public CalendarEventDetailScreen(SlidingBaseActivity context, long eventId) {
        super(CalendarEventDetailScreen.class, R.string.tab_bar_title_meeting_title, context);
        // Retained for the same reason as the notes screen: mEventId comes only from the
        // constructor and is not saved in a Bundle.
        setRetainInstance(true);
        mEventId = eventId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(false);
    }

    @Override
    public void loadHeader() {
        // This header variant has the single right-hand icon that setContentMenu fills with the
        // meetings image.
        super.createHeader(R.layout.screen_header_one_right_icon);
    }

    @Override
    public void setContentMenu() {
        super.setHomeAction(new ActionBar.MenuCallBack() {

            @Override
            public void doAction() {
                RADialer activity = (RADialer) getActivity();
                if (activity != null) {
                    activity.switchToPreviousContentView();
                }
            }
        });
        mActionBar.setMenuImageViewCallBack(R.id.img_right_icon, R.drawable.sidebar_meetings_icon,
                new ActionBar.MenuCallBack() {

                    @Override
                    public void doAction() {

                        // Builds the calendar provider URI for this one event by appending the id;
                        // for example, an id of 42 gives the events content URI followed by /42.
                        Uri uri = ContentUris.withAppendedId(CalendarConstants.Events_CONTENT_URI, mEventId);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(uri);
                        // The flags keep the launched calendar view out of the back stack and the
                        // recent-apps list and reuse an existing instance rather than stacking a
                        // new one.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                                | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                        startActivity(intent);
                    }
                });
        mActionBar.setTitle(R.id.tv_primary_title);

    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.meeting_detail_layout, container, false);
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The lookup runs on every resume, so coming back to this screen shows the current stored
        // data; if no meeting matches the id, every section stays as inflated and no listeners are
        // attached.
        CalendarEventManager calendarMgr = CalendarEventManager.getInstance(mContext);
        MeetingDAO.MeetingEvent event = calendarMgr.findMeetingByEventId(mEventId);
        if (event != null) {
            TextView tv;
            // The description is parsed again for each dial-in property and the conference URL,
            // and it is also shown whole as the notes.
            String eventDescription = event.getDescription();
            LinearLayout layout;
            String str;
            LinearLayout subview;

            // Summary
            layout = (LinearLayout) mRootView.findViewById(R.id.meeting_detail_summary_header);
            tv = (TextView) layout.findViewById(R.id.meeting_detail_section_title);
            tv.setText(mContext.getString(R.string.meeting_detail_time_location_label));
            tv = (TextView) mRootView.findViewById(R.id.meeting_detail_summary_time);
            tv.setText(event.getFormattedTime());
            tv = (TextView) mRootView.findViewById(R.id.meeting_detail_summary_location);
            tv.setText(event.getLocation());
            Button join = (Button) mRootView.findViewById(R.id.meeting_detail_summary_join_button);
            String voipUrl = event.getVoipUrl();
            // INVISIBLE rather than GONE keeps the button's space in the layout, so the summary
            // row does not shift when there is no VoIP URL.
            if (TextUtils.isEmpty(voipUrl)) {
                join.setVisibility(View.INVISIBLE);
            } else {
                join.setVisibility(View.VISIBLE);
                join.setOnClickListener(this);
                // The URL travels to onClick in the tag, and the background colour is chosen by
                // CalendarUtils from the meeting's start and end times.
                join.setTag(voipUrl);
                join.setBackgroundResource(
                        CalendarUtils.getJoinButtonBgColor(event.getStartTime(), event.getEndTime()));
            }

            // Dial-in
            layout = (LinearLayout) mRootView.findViewById(R.id.meeting_detail_dial_in_header);
            tv = (TextView) layout.findViewById(R.id.meeting_detail_section_title);
            tv.setText(mContext.getString(R.string.meeting_detail_dial_in_title));
            subview = (LinearLayout) mRootView.findViewById(R.id.meeting_detail_extension_view);
            tv = (TextView) subview.findViewById(R.id.meeting_detail_two_line_item2);
            tv.setText(mContext.getString(R.string.meeting_detail_extension_label));
            tv = (TextView) subview.findViewById(R.id.meeting_detail_two_line_item1);
            tv.setText(CalendarUtils.getMeetingProperty(
                    CalendarUtils.MeetingEventPropertyType.MeetingEventPropertyTypeDialInExtension,
                    eventDescription));

            // The local number is held in str because it is used twice: as the displayed text and
            // as the tag that the click and long-click handlers dial.
            str = CalendarUtils.getMeetingProperty(
                    CalendarUtils.MeetingEventPropertyType.MeetingEventPropertyTypeDialInLocal,
                    eventDescription);

            subview = (LinearLayout) mRootView.findViewById(R.id.meeting_detail_local_view);
            tv = (TextView) subview.findViewById(R.id.meeting_detail_two_line_item2);
            tv.setText(mContext.getString(R.string.meeting_detail_local_number_label));
            tv = (TextView) subview.findViewById(R.id.meeting_detail_two_line_item1);
            tv.setText(str);
            subview.setTag(str);
            // Tapping and long-pressing this row both join through CalendarUtils.joinMeeting,
            // differing only in the boolean they pass.
            subview.setOnClickListener(this);
            subview.setOnLongClickListener(this);

            subview = (LinearLayout) mRootView.findViewById(R.id.meeting_detail_conf_id_view);
            tv = (TextView) subview.findViewById(R.id.meeting_detail_two_line_item2);
            tv.setText(mContext.getString(R.string.meeting_detail_conf_id_label));
            tv = (TextView) subview.findViewById(R.id.meeting_detail_two_line_item1);
            tv.setText(CalendarUtils.getMeetingProperty(
                    CalendarUtils.MeetingEventPropertyType.MeetingEventPropertyTypeDialInConfID,
                    eventDescription));

            subview = (LinearLayout) mRootView.findViewById(R.id.meeting_detail_conf_pwd_view);
            tv = (TextView) subview.findViewById(R.id.meeting_detail_two_line_item2);
            tv.setText(mContext.getString(R.string.meeting_detail_conf_pwd_label));
            tv = (TextView) subview.findViewById(R.id.meeting_detail_two_line_item1);
            tv.setText(CalendarUtils.getMeetingProperty(
                    CalendarUtils.MeetingEventPropertyType.MeetingEventPropertyTypeDialInConfPwd,
                    eventDescription));
            // str is reused here for the conference URL, replacing the local number that has
            // already been shown and tagged.
            str = CalendarUtils.getMeetingProperty(
                    CalendarUtils.MeetingEventPropertyType.MeetingEventPropertyTypeConfUrl,
                    eventDescription);

            // Conference URL
            layout = (LinearLayout) mRootView.findViewById(R.id.meeting_detail_conf_url_header);
            tv = (TextView) layout.findViewById(R.id.meeting_detail_section_title);
            tv.setText(mContext.getString(R.string.meeting_detail_conf_url_label));
            tv = (TextView) mRootView.findViewById(R.id.meeting_detail_conf_url_view);
            // Wraps the URL in an anchor whose visible text is the URL itself; for example, a URL
            // u renders as the link text u pointing at u.
            tv.setText(Html.fromHtml("<a href='" + str + "'>" + str + "</a> "));

            // Attendees
            layout = (LinearLayout) mRootView.findViewById(R.id.meeting_detail_attendees_header);
            tv = (TextView) layout.findViewById(R.id.meeting_detail_section_title);
            tv.setText(mContext.getString(R.string.meeting_detail_attendees_label));

            // Attendees come from a separate lookup by the same event id; the organizer row and
            // the all-attendees row are both built from this list.
            List<MeetingDAO.MeetingAttendee> attendees = calendarMgr.findAttendeesByEventId(mEventId);

            // Organizer
            MeetingDAO.MeetingAttendee organizer = CalendarUtils.findOrganizer(attendees);
            LinearLayout orgView = (LinearLayout) mRootView.findViewById(R.id.meeting_detail_organizer_view);
            // The tag may be null when CalendarUtils finds no organizer; onClick then does
            // nothing, and the name line is left empty.
            orgView.setTag(organizer);
            orgView.setOnClickListener(this);
            tv = (TextView) orgView.findViewById(R.id.meeting_detail_two_line_item2);
            tv.setText(mContext.getString(R.string.meeting_detail_organizer_label));
            tv = (TextView) orgView.findViewById(R.id.meeting_detail_two_line_item1);
            tv.setText(organizer == null ? null : organizer.getName());

            // All attendees
            LinearLayout allView = (LinearLayout) mRootView.findViewById(R.id.meeting_detail_all_attendees_view);
            // The whole list is the tag, and onClick opens the attendee screen only if it is
            // non-null and non-empty.
            allView.setTag(attendees);
            allView.setOnClickListener(this);
            tv = (TextView) allView.findViewById(R.id.meeting_detail_two_line_item2);
            tv.setText(mContext.getString(R.string.meeting_detail_all_attendees_label));

            // Notes
            layout = (LinearLayout) mRootView.findViewById(R.id.meeting_detail_notes_header);
            tv = (TextView) layout.findViewById(R.id.meeting_detail_section_title);
            tv.setText(mContext.getString(R.string.meeting_detail_notes_label));
            tv = (TextView) mRootView.findViewById(R.id.meeting_detail_notes_view);
            tv.setText(eventDescription);
            // An empty or null description makes a tap on the notes do nothing, because onClick
            // checks the tag with TextUtils.isEmpty.
            tv.setTag(eventDescription);
            tv.setOnClickListener(this);

            // Status
            layout = (LinearLayout) mRootView.findViewById(R.id.meeting_detail_status_header);
            tv = (TextView) layout.findViewById(R.id.meeting_detail_section_title);
            tv.setText(mContext.getString(R.string.meeting_detail_status_label));
            tv = (TextView) mRootView.findViewById(R.id.meeting_detail_status_view);
            tv.setText(getEventStatusString(mContext, event.getStatus()));
        }
    }

    @Override
    public void onScreenSlidingCompleted() {
    }

    /**
     * Dispatches on the view id; every case reads the tag that onResume stored on that view, so
     * the tag types here must match what onResume sets.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.meeting_detail_local_view: {
                String number = (String) v.getTag();
                // A plain tap on the local number passes false to joinMeeting, whereas the long
                // press passes true and also records the attempt.
                CalendarUtils.joinMeeting(mContext,number,false);
                break;
            }
            case R.id.meeting_detail_organizer_view: {
                MeetingDAO.MeetingAttendee organizer = (MeetingDAO.MeetingAttendee) v.getTag();
                if (organizer != null) {
                    startDetailCalendarAttendee(organizer.getName(), DetailContactScreen.TYPE_DETAIL_CALENDAR_ATTENDEE);
                }
                break;
            }
            case R.id.meeting_detail_all_attendees_view: {
                List<MeetingDAO.MeetingAttendee> attendees = (List<MeetingDAO.MeetingAttendee>) v.getTag();
                if (attendees != null) {
                    if (attendees.size() > 0) {
                        RADialer activity = (RADialer) getActivity();
                        CalendarMeetingAttendeesScreen fragment = new CalendarMeetingAttendeesScreen(activity, attendees);
                        // The attendee list is handed to the new screen directly, so both screens
                        // share the same list object.
                        activity.switchContentView(fragment, true, true, false);
                    }
                }
                break;
            }
            case R.id.meeting_detail_notes_view: {
                String notes = (String) v.getTag();
                if (!TextUtils.isEmpty(notes)) {
                    RADialer activity = (RADialer) getActivity();
                    CalendarEventDetailNotesScreen fragment = new CalendarEventDetailNotesScreen(activity, notes);
                    activity.switchContentView(fragment, true, true, false);
                }
                break;
            }
            case R.id.meeting_detail_summary_join_button: {
                Button join = (Button) v;
                String voipUrl = (String) join.getTag();
                // The call attempt is recorded with the VoIP URL before joining.
                NewRelicHelpers.recordCallAttemptFromCalendarEventDetailScreen(voipUrl);
                CalendarUtils.joinMeeting(mContext, voipUrl, false);
                break;
            }
        }
    }

    /**
     * Opens the contact detail screen for a name by putting the detail type under "typeDetail" and
     * the name under "contactName", then switching content under the "DetailContact" tag.
     */
    public void startDetailCalendarAttendee(String name, int typeDetail) {
        Bundle bundle = new Bundle();
        bundle.putInt("typeDetail", typeDetail);
        bundle.putString("contactName", name);
        DetailContactScreen fragment = DetailContactScreen.initializeDetailContactScreen(bundle, -1, mContext);

        mContext.switchContentView(fragment, "DetailContact", true, true, false);
    }

    /* Helpers */

    private static String getEventStatusString(Context context, long status) {
        // Starts from the unknown string and replaces it only on an exact match with one of the
        // three status constants, so any other value, such as a status the provider adds later,
        // shows as unknown.
        int statusId = R.string.unknown;
        if (status == CalendarConstants.Events_STATUS_TENTATIVE) {
            statusId = R.string.meeting_status_tentative;
        } else if (status == CalendarConstants.Events_STATUS_CONFIRMED) {
            statusId = R.string.meeting_status_confirmed;
        } else if (status == CalendarConstants.Events_STATUS_CANCELED) {
            statusId = R.string.meeting_status_canceled;
        }
        return context.getString(statusId);
    }

    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.meeting_detail_local_view: {
                String number = (String) v.getTag();
                NewRelicHelpers.recordCallAttemptFromCalendarEventDetailScreen(number);
                CalendarUtils.joinMeeting(mContext,number,true);
                break;
            }
        }
        // Returning true for every long click consumes the event, so no ordinary click follows a
        // long press on the local number.
        return true;
    }
}
