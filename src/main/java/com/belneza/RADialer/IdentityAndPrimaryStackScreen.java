/*
 * Builds the sliding menu's top panel from one inflated layout. It adds an IconBar only while the
 * client is enabled, and fills a ListView through SectionAdapter. SectionAdapter reads the section
 * order from ScreenManager and registers one SectionCounter per section, so ScreenManager can push
 * badge counts into the adapter. Taps go through onItemClick to switchContentView or, for the null
 * Exit row, to a confirmation dialog. onDestroyView unregisters the counters before dropping the
 * adapter, and reload re-reads the order.
 */
package com.belneza.RADialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belneza.RADialer.ui.mainscreen.HelpScreen;
import com.belneza.RADialer.ui.mainscreen.SettingsScreen;
import com.belneza.RADialer.ui.menuscreen.QuickSettingScreen;
import com.belneza.RADialer.ui.slidingmenu.framework.INumberNotificationListener;
import com.belneza.RADialer.ui.slidingmenu.framework.ScreenEntry;
import com.belneza.RADialer.ui.slidingmenu.framework.ScreenManager;
import com.belneza.RADialer.ui.slidingmenu.framework.SlidingBaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Top of the sliding menu: the user's own presence bar, then the main sections in the user's
 * order with their badge counts, then Help, Settings and Exit. A tap on the bar opens the quick
 * settings, a tap on a row opens its screen.
 */
public class IdentityAndPrimaryStackScreen extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Help and Settings carry this group id; getView reads no badge count for rows in this group.
     */
    private static final int GROUP_MENU = 2;
    private static final ScreenEntry HELP_ENTRY = new ScreenEntry(GROUP_MENU, 8, R.string.menu_help, android.R.drawable.ic_menu_help, HelpScreen.class);
    private static final ScreenEntry SETTINGS_ENTRY = new ScreenEntry(GROUP_MENU, 9, R.string.title_screen_settings, android.R.drawable.ic_menu_preferences, SettingsScreen.class);

    private IconBar mIconBar;
    private SectionAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.identity_quick_setting_primary_stack, container, false);
        // The bar needs the engine, which a disabled client does not start.
        if (RADialer.isClientEnabled(getActivity())) {
            ViewGroup identity = (ViewGroup) view.findViewById(R.id.identity_primary_stack_framelayout);
            // Paired with IconBar.destroyInstance in onDestroyView; mIconBar stays null when the
            // client is disabled.
            mIconBar = IconBar.createNewInstance(this, false);
            identity.addView(mIconBar);
            identity.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    QuickSettingScreen screen = new QuickSettingScreen((SlidingBaseActivity) getActivity());
                    ((RADialer) getActivity()).switchContentView(screen, "CommonSettings", true);
                }
            });
        }
        ListView rows = (ListView) view.findViewById(R.id.primary_stack_list);
        mAdapter = new SectionAdapter(inflater);
        rows.setAdapter(mAdapter);
        rows.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Counters are unregistered first so ScreenManager no longer holds SectionCounters that
        // point at this adapter once its list is gone.
        mAdapter.removeCounters();
        mAdapter = null;
        IconBar.destroyInstance(mIconBar);
        mIconBar = null;
    }

    public Activity getRadialerContext() {
        return getActivity();
    }

    /**
     * Takes in a changed section order and counts the badges anew.
     */
    public void reload() {
        // mAdapter is null before onCreateView and after onDestroyView, so reload does nothing
        // then.
        if (mAdapter != null) {
            mAdapter.load();
            // Runs after load, so the listeners that load has just registered are already in
            // place.
            ScreenManager.getInstance().updateNotificationCounter();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the last row is null. For example, with sections ordered 3, 0, 1 the positions are
        // 0 to 2 for the sections, 3 for Help, 4 for Settings and 5 for Exit.
        ScreenEntry entry = mAdapter.getEntry(position);
        if (entry == null) {
            confirmExit();
        } else {
            ((RADialer) getActivity()).switchContentView(entry, true);
        }
    }

    /**
     * Exiting turns the client off, so it stays off until the user opens it again.
     */
    private void confirmExit() {
        // Kept final so the OK listener acts on the same Activity the dialog was built on.
        final Activity activity = getActivity();
        new AlertDialog.Builder(activity)
                .setTitle(R.string.alert_disable_client_as_exit_app_title)
                .setMessage(R.string.alert_disable_client_as_exit_app)
                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The enabled flag is cleared before doExit. onCreateView reads this flag
                        // on the next start and leaves the IconBar out while it is false.
                        RADialer.setClientEnabled(activity, false);
                        RADialer.doExit(activity);
                    }
                })
                .setNegativeButton(R.string.alert_dialog_cancel, null)
                .show();
    }

    /**
     * The rows: each section of ScreenManager.SCREEN_GROUP in the user's order, Help, Settings,
     * and null for Exit. A section's count comes from ScreenManager, keyed by its section id.
     */
    private static class SectionAdapter extends BaseAdapter {
        private final LayoutInflater mInflater;
        private final List<ScreenEntry> mRows = new ArrayList<ScreenEntry>();
        private final SparseIntArray mCounts = new SparseIntArray();
        /**
         * Holds the order whose listeners are registered now. It starts empty so the first
         * removeCounters unregisters nothing.
         */
        private int[] mSections = new int[0];

        SectionAdapter(LayoutInflater inflater) {
            mInflater = inflater;
            load();
        }

        void load() {
            // Uses the old mSections, so sections dropped from the new order lose their listener
            // too.
            removeCounters();
            mSections = ScreenManager.getInstance().getSectionsOrder();
            mRows.clear();
            for (int section : mSections) {
                // Each value in the order is used both as an index into SCREEN_GROUP and as the
                // counter's section key.
                mRows.add(ScreenManager.SCREEN_GROUP[section]);
                ScreenManager.getInstance().setNumberNotificationListener(section, new SectionCounter(this, section));
            }
            mRows.add(HELP_ENTRY);
            mRows.add(SETTINGS_ENTRY);
            // A null entry stands for Exit; getView and onItemClick both test for it.
            mRows.add(null);
            notifyDataSetChanged();
        }

        void removeCounters() {
            for (int section : mSections) {
                ScreenManager.getInstance().setNumberNotificationListener(section, null);
            }
        }

        void setCount(int section, int count) {
            // Counts are keyed by section id, not row position, so a reorder keeps each count with
            // its section. An id never set reads 0 and shows no badge.
            mCounts.put(section, count);
            notifyDataSetChanged();
        }

        ScreenEntry getEntry(int position) {
            return mRows.get(position);
        }

        @Override
        public int getCount() {
            return mRows.size();
        }

        @Override
        public Object getItem(int position) {
            return mRows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row keeps its old icon, text and badge until each of them is overwritten
            // below.
            View row = (convertView != null) ? convertView : mInflater.inflate(R.layout.primary_stack_selection_cell_item, parent, false);
            ImageView icon = (ImageView) row.findViewById(R.id.icPrimary);
            TextView title = (TextView) row.findViewById(R.id.tvTitlePrimary);
            TextView count = (TextView) row.findViewById(R.id.tv_count);
            ScreenEntry entry = mRows.get(position);
            int number = 0;
            if (entry == null) {
                icon.setImageResource(android.R.drawable.ic_lock_power_off);
                title.setText(R.string.menu_exit);
            } else {
                icon.setImageResource(entry.getIconId());
                title.setText(entry.getTitleId());
                // The count is looked up by the entry's screen id. This matches only if that id
                // equals the section value that setCount used as its key.
                if (entry.getGroupId() != GROUP_MENU) {
                    number = mCounts.get(entry.getScreenId());
                }
            }
            count.setText(String.valueOf(number));
            // A count of 0 or less hides the badge with GONE. This also clears a badge left on a
            // recycled row, for example an Exit row reused from a section row that showed 4.
            count.setVisibility(number > 0 ? View.VISIBLE : View.GONE);
            return row;
        }
    }

    /**
     * Hands one section's count to the adapter.
     */
    private static class SectionCounter implements INumberNotificationListener {
        /**
         * ScreenManager keeps this listener, and through it the adapter, until removeCounters
         * replaces it with null.
         */
        private final SectionAdapter mAdapter;
        private final int mSection;

        SectionCounter(SectionAdapter adapter, int section) {
            mAdapter = adapter;
            mSection = section;
        }

        @Override
        public void onNumberNotificationChange(int number) {
            mAdapter.setCount(mSection, number);
        }
    }
}
