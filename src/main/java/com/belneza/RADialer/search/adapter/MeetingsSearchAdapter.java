/*
 * Lists calendar meetings under day headers: one section for each of the four days before today
 * (the first also takes anything older), one for today and one for each of the four days after.
 * Rows whose meeting has a VoIP URL get a join button. orderSections walks the event list and
 * records each non-empty day's header text with a size that counts the header plus its events.
 * getCount, getItem and getViewType all walk that map in insertion order to turn a list position
 * into either a header or an event index. Both the constructor and changeData rebuild the
 * sections, so the map follows mEventList.
 */
package com.belneza.RADialer.search.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belneza.RADialer.R;
import com.belneza.RADialer.calendar.CalendarUtils;
import com.belneza.RADialer.calendar.dao.MeetingDAO.MeetingEvent;
import com.belneza.RADialer.util.NewRelicHelpers;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class MeetingsSearchAdapter extends BaseAdapter implements View.OnClickListener {
    protected static final int TYPE_SECTION_HEADER = 0;
    protected static final int TYPE_LIST_ITEM = 1;
    /**
     * Maps header text to section size, with the header row included, so a day with two meetings
     * maps to 3. Insertion order gives the on-screen order of the sections.
     */
    private LinkedHashMap<String, Integer> mSectionHeaders = new LinkedHashMap<String, Integer>();
    private ArrayList<MeetingEvent> mEventList;
    private Activity mActivity;

    public MeetingsSearchAdapter(Activity activity, ArrayList<MeetingEvent> list) {
        this.mActivity = activity;
        this.mEventList = list;

        if (mEventList == null) {
            mEventList = new ArrayList<MeetingEvent>();// empty array instead of null pointer
        }
        orderSections();
    }

    @Override
    public int getCount() {

        int count = 0;
        // Headers are counted along with events. Events later than the last section are in no
        // section and are not counted.
        for (Integer sectionSize : mSectionHeaders.values()) {
            count += sectionSize;
        }
        return count;

    }

    public void changeData(ArrayList<MeetingEvent> list) {
        mEventList = list;

        if (mEventList == null) {
            mEventList = new ArrayList<MeetingEvent>();// empty array instead of null pointer
        }
        orderSections();
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        // relativePosition tracks the offset inside the current section, while position drops to
        // the event index. With sections of sizes 3 and 2, position 4 leaves the first section
        // with relative 1 and position 3, and in the second section it becomes event index 2.
        int relativePosition = position;

        for (String key : mSectionHeaders.keySet()) {

            if (relativePosition == 0) {
                return key;
            }

            Integer sectionSize = mSectionHeaders.get(key);

            // every passed header shifts the event index by one
            --position;

            if (relativePosition < sectionSize) {
                return mEventList.get(position);
            } else {
                relativePosition = relativePosition - sectionSize;
            }
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Tells the list that not every row is enabled, so it asks isEnabled, which turns header
        // rows off.
        return false;
    }

    /**
     * Uses the same walk as getItem but without the index bookkeeping. Positions past the last
     * section give -1, and getView then returns the convertView unbound.
     */
    private int getViewType(int position) {
        for (String key : mSectionHeaders.keySet()) {

            if (position == 0) {
                return TYPE_SECTION_HEADER;
            }

            Integer sectionSize = mSectionHeaders.get(key);

            if (position < sectionSize) {
                return TYPE_LIST_ITEM;
            } else {
                position = position - sectionSize;
            }
        }
        return -1;

    }

    @Override
    public boolean isEnabled(int position) {
        return getViewType(position) != TYPE_SECTION_HEADER;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        int rowType = getViewType(position);

        if (rowType == TYPE_SECTION_HEADER) {
            // The row type stored in the tag decides reuse: a recycled row of the other type is
            // replaced by a freshly inflated one.
            if (v == null || (Integer) v.getTag() != TYPE_SECTION_HEADER) {
                LayoutInflater vi =
                        (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.meeting_list_header_layout, parent, false);
            }

            v.setTag(TYPE_SECTION_HEADER);

            TextView titleView = (TextView) ((LinearLayout) v).findViewById(R.id.list_header_title);
            titleView.setText((String) getItem(position));
        } else if (rowType == TYPE_LIST_ITEM) {

            if (v == null || (Integer) v.getTag() != TYPE_LIST_ITEM) {
                LayoutInflater vi =
                        (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.meeting_list_entry_layout, parent, false);
            }

            v.setTag(TYPE_LIST_ITEM);

            MeetingEvent event = (MeetingEvent) this.getItem(position);
            // title
            TextView titleView = (TextView) v.findViewById(R.id.meeting_list_entry_title);
            titleView.setText(event.getTitle());
            // start time
            TextView timeView = (TextView) v.findViewById(R.id.meeting_list_entry_time);
            timeView.setText(event.getFormattedTime());
            // location
            TextView locationView = (TextView) v.findViewById(R.id.meeting_list_entry_location);
            locationView.setText(event.getLocation());
            // join button
            Button joinButton = (Button) v.findViewById(R.id.meeting_list_entry_join_button);
            String url = event.getVoipUrl();
            if (TextUtils.isEmpty(url)) {
                joinButton.setVisibility(View.INVISIBLE);
            } else {
                joinButton.setVisibility(View.VISIBLE);
                joinButton.setOnClickListener(this);
                // The position stored on the button is how onClick finds the event again. The
                // button colour depends on the meeting's start and end times.
                joinButton.setTag(position);
                joinButton.setBackgroundResource(CalendarUtils.getJoinButtonBgColor(
                        event.getStartTime(), event.getEndTime()));
            }
        }
        return v;
    }

    public void onClick(View v) {
        Button button = (Button) v;
        int position = (Integer) button.getTag();
        MeetingEvent event = (MeetingEvent) getItem(position);
        final String voipUrl = event.getVoipUrl();

        NewRelicHelpers.recordCallAttemptFromMeetingsSearch(voipUrl);

        CalendarUtils.joinMeeting(mActivity, voipUrl, false);
    }

    private void orderSections() {

        mSectionHeaders.clear();

        // Separate events into sections by day: Today, date+weekday for others
        int total = mEventList.size();
        // An empty list leaves no sections, so getCount is 0.
        if (total <= 0) {
            return;
        }

        // end of the day covered by the first section
        long starttime = CalendarUtils.getTimeForBeginningOfDay(System.currentTimeMillis()
                - DateUtils.DAY_IN_MILLIS * 3);

        // Section 0 ends at the start of the day three days ago, so it also gathers every older
        // event. Section 4 ends at the start of tomorrow and holds today's events, and section 8
        // ends at the start of the fifth day ahead. entryIndex carries across sections, so each
        // event is placed once. The scan stops at the first event not before the boundary, which
        // relies on the list being in start-time order.
        int entryIndex = 0;
        int sectionsCount = 9;// 4 prior days, today and then 4 future days
        for (int sectionIndex = 0; sectionIndex < sectionsCount; sectionIndex++) {

            // Starts at 1 for the header row; a section is kept only if an event raised it above
            // 1.
            int sectionSize = 1;

            while (entryIndex < total) {

                MeetingEvent entry = mEventList.get(entryIndex);

                if (entry.getStartTime() < starttime) {
                    ++sectionSize;
                    ++entryIndex;
                } else {
                    break;
                }
            }

            if (sectionSize > 1) {
                // One minute before the boundary falls on the day the section covers, and that is
                // the date shown in its header.
                String sectionName = MeetingsSearchAdapter.getSectionHeaderText(mActivity,
                        sectionIndex, starttime - DateUtils.MINUTE_IN_MILLIS);
                mSectionHeaders.put(sectionName, sectionSize);
            }

            // Adding a day and a half to a day's start and then taking the start of that day lands
            // on the next day's start, even when a day is 23 or 25 hours long.
            starttime = CalendarUtils.getTimeForBeginningOfDay(starttime + DateUtils.DAY_IN_MILLIS
                    + DateUtils.DAY_IN_MILLIS / 2);
        }
    }

    private static String getSectionHeaderText(Context context, int section, long time) {

        String sectionHeaderText = null;
        // Section 4 is today and gets the translated today title. Every other section shows its
        // weekday and date, and both kinds are upper-cased.
        int delta = section - 4;// 4 days before, 4 days after

        if (delta == 0)// today
        {
            sectionHeaderText = context.getString(R.string.tab_bar_title_today).toUpperCase();
        } else {
            String format = "EEEE, MMM dd";
            sectionHeaderText = (String) DateFormat.format(format, time);
            sectionHeaderText = sectionHeaderText.toUpperCase();
        }

        return sectionHeaderText;
    }
}
