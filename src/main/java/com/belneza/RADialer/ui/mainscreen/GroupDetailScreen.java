/*
 * Shows the buddies of one presence group as a multi-select list and lets the user open a screen
 * to add buddies or remove the checked ones. A single shared instance is reused through
 * getInstance, which resets the list and checked set for each new group. onPageSelected then
 * redraws the header and calls reloadGroup, which rebuilds the adapter from the presence engine
 * and re-applies checks by URI. Selection is kept in two places that must stay in step: the
 * ListView's checked positions and mCheckedBuddyUris, a URI set that survives reloads.
 * Contact-manager change callbacks are posted to the UI thread to reload the list and enable or
 * disable the buttons.
 */
package com.belneza.RADialer.ui.mainscreen;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belneza.RADialer.CrashHandler;
import com.belneza.RADialer.PresenceUIEngine;
import com.belneza.RADialer.R;
import com.belneza.RADialer.RADialer;
import com.belneza.RADialer.RADialerUIEngine;
import com.belneza.RADialer.RegisterService;
import com.belneza.RADialer.jni.configmgr.configMgr;
import com.belneza.RADialer.jni.peEngine.PeApiBuddy;
import com.belneza.RADialer.ui.PeUIBuddy;
import com.belneza.RADialer.ui.PeUIGroup;
import com.belneza.RADialer.ui.slidingmenu.framework.ActionBar;
import com.belneza.RADialer.ui.slidingmenu.framework.RADialerMainScreenAbstract;
import com.belneza.RADialer.ui.slidingmenu.framework.SlidingBaseActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class GroupDetailScreen extends RADialerMainScreenAbstract implements View.OnClickListener, RADialerUIEngine.ContactManagerListener,
        AdapterView.OnItemClickListener {

    // the instance variable
    private static GroupDetailScreen mInstance;

    // the buddies list view
    private ListView mBuddyListView;

    /**
     * Opens the add-buddies screen; enabled or disabled together with the remove button while the
     * presence engine is paused or running.
     */
    private ImageButton mBtnAddBuddies;
    /**
     * Removes the checked buddies; also enabled or disabled by updateSelectionStatus according to
     * the checked positions.
     */
    private ImageButton mBtnRemoveBuddies;

    // the buddies full list
    private List<PeUIBuddy> mBuddiesInGroup;

    // the buddy info
    private String mGroupName = "";

    /**
     * With -1, reloadGroup shows an empty list and a fresh PeUIGroup instead of querying the
     * engine.
     */
    private int mGroupID;

    private String TAG = "GroupDetailScreen";

    /**
     * Checks are kept by URI rather than by position so they survive reloads in which positions
     * shift; reloadGroup prunes the set to buddies still in the group.
     */
    private HashSet<String> mCheckedBuddyUris = new HashSet<String>();

    // presence engine, used to access presence data.
    private PresenceUIEngine mPeEngine = null;


    /**
     * Per-row view references stored in the row's tag. Only one of statusView and imSts is filled,
     * depending on which layout newView inflated.
     */
    private class ChildViewHolder {
        public TextView displayNameView;
        public ImageView statusView;
        public ImageView imSts;
        public ImageView selectionIcon;
        public boolean isSelected = false;
    }

    /**
     * Reads mBuddiesInGroup on every call, so that field must be non-null whenever this adapter is
     * attached.
     */
    private class BuddiesListAdapter extends BaseAdapter {

        private Context mContext;

        public BuddiesListAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            return mBuddiesInGroup.size();
        }

        @Override
        public Object getItem(int position) {
            return mBuddiesInGroup.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every id is 0; rows are found by position through getItemAtPosition and the
            // checked-position array instead.
            return 0;
        }

        @Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when the ListView supplies one, so newView runs only while
			// rows are first created.
			final View view = convertView != null ? convertView : newView(parent);

			bindView(view, position);
			return view;
		}

        private View newView(ViewGroup parent) {
            final LayoutInflater layoutInflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ChildViewHolder holder = new ChildViewHolder();
            View view;
            // The server type picks the layout. bindView repeats the same check to choose which
            // status view to fill, so the two must agree for any recycled row.
            if (configMgr.isServerCosmo() == false) {
            view = layoutInflater.inflate(R.layout.buddies_list_item_view, parent, false);
            holder.selectionIcon = (ImageView) view.findViewById(R.id.status_participant_icon);
            holder.selectionIcon.setVisibility(View.VISIBLE);
            holder.displayNameView = (TextView) view.findViewById(R.id.buddy_name);
            // Used to get scrolling text to work.
            holder.displayNameView.setSelected(true);
            holder.statusView = (ImageView) view.findViewById(R.id.img_status);
            } else {
            	view = layoutInflater.inflate(R.layout.new_buddy_item_view, parent, false);
                holder.selectionIcon = (ImageView) view.findViewById(R.id.status_participant_icon);
                holder.selectionIcon.setVisibility(View.VISIBLE);
                holder.displayNameView = (TextView) view.findViewById(R.id.buddy_name);
                // Used to get scrolling text to work.
                holder.displayNameView.setSelected(true);
                holder.imSts = (ImageView) view.findViewById(R.id.buddy_state);
            }

            // bindView and onItemClick both read this holder back from the tag.
            view.setTag(holder);

            return view;
        }

        /**
         * The selection icon follows mCheckedBuddyUris, not the ListView's checked state, so a
         * reloaded list shows the remembered choice.
         */
        private void bindView(View view, int position) {
            ChildViewHolder holder = (ChildViewHolder) view.getTag();

            PeUIBuddy item = mBuddiesInGroup.get(position);

            holder.displayNameView.setText(item.getDisplayName());

            if (configMgr.isServerCosmo()) {
            	int imSt = item.getImState();
            	
                // IM states 0 to 5 show the chat presence icon, any other state shows offline
                if (imSt == 0 || imSt == 1 || imSt == 2 || imSt == 3 || imSt == 4 || imSt == 5) {
                    holder.imSts.setBackgroundResource(R.drawable.ic_action_icon_chat_presence);
                } else {
                	holder.imSts.setBackgroundResource(R.drawable.ic_action_icon_chat_presence_offline);
                }	
            } else {
                // Non-Cosmo rows take their icon from the buddy's stateImage resource id.
                holder.statusView.setBackgroundResource(item.stateImage());
            }


            // only check those buddies which were checked by user. For the newly added buddies, do no check.
            if (mCheckedBuddyUris.contains(item.getUri()))
                holder.selectionIcon.setImageResource(R.drawable.circle_selected);
            else
                holder.selectionIcon.setImageResource(R.drawable.circle_plus);
        }
    }

    private RADialerUIEngine mUIEngine;
    /**
     * The group last loaded by reloadGroup; left unchanged when the engine no longer has the group
     * ID.
     */
    PeUIGroup modifyGroup;

    // constructor
    private GroupDetailScreen(int titleId, SlidingBaseActivity context, String groupName, int groupID) {
        super(GroupDetailScreen.class, titleId, context);

        this.mGroupName = groupName;
        this.mGroupID = groupID;
    }

    /*
	  Returns the shared instance, updated for the given group.
	 */
    public static GroupDetailScreen getInstance(int titleId, SlidingBaseActivity context, String groupName, int groupID) {

        // The reuse path relies on onCreateContentView having already created mBuddyListView on
        // this instance.
        if (mInstance != null) {

            // update the buddy info from the intent
            mInstance.mGroupName = groupName;
            mInstance.mGroupID = groupID;

            // rest the previous list then reload it
            mInstance.mBuddyListView.setAdapter(null);

            // A new set so no check from the group shown before carries over to this one.
            mInstance.mCheckedBuddyUris = new HashSet<String>();

            mInstance.onResume();
        } else {

            mInstance = new GroupDetailScreen(titleId, context, groupName, groupID);
        }

        return mInstance;
    }

    @Override
    public void onResume() {
        super.onResume();
        // the group is reloaded in onPageSelected
    }

    private void refreshHeader() {
        if (mActionBar != null && mActionBar.isAdded()) {
            mActionBar.setTitle(R.id.tv_primary_title);
            mActionBar.setPrimaryTitle(mGroupName);
        }
    }

    /**
     * Rebuilds the adapter and re-applies checks. For example, with checked URIs {a, b} and a
     * reloaded group holding a and c, the row for a is checked again and the set shrinks to {a}.
     */
    private void reloadGroup() {

        // reload data from peEngine
        if (this.mGroupID != -1) {
            modifyGroup = mPeEngine.groupIndex(this.mGroupID);

            // Returns before touching the list, so the previous rows and checks stay as they were.
            if (modifyGroup == null)
                return;

            this.mBuddiesInGroup = modifyGroup.getAllBuddys();
        } else {
            modifyGroup = new PeUIGroup();
            this.mBuddiesInGroup = new ArrayList<PeUIBuddy>();
        }

        // In multiple-choice mode a new adapter clears the ListView's checked positions; the loop
        // below restores them from the URI set.
        this.mBuddyListView.setAdapter(new BuddiesListAdapter(mContext));

        // only keep the contact which still exist
        HashSet<String> newChecked = new HashSet<String>();

        // reset the buddy status after reloaded.
        for (int position = 0; position < mBuddyListView.getCount(); position++) {
            PeUIBuddy buddy;
            buddy = (PeUIBuddy) this.mBuddyListView.getItemAtPosition(position);

            if (buddy == null)
                continue;

            // restore the selection status
            if (mCheckedBuddyUris.contains(buddy.getUri())) {
                newChecked.add(buddy.getUri());
                mBuddyListView.setItemChecked(position, true);
            }
        }

        mCheckedBuddyUris = newChecked;
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        CrashHandler.Install();

        super.onCreate(savedInstanceState);

        this.mRootView = inflater.inflate(R.layout.group_detail_view, container, false);

        mBuddyListView = (ListView) mRootView.findViewById(R.id.list_buddys);

        // In this mode the ListView toggles a row's checked state on each tap before onItemClick
        // runs, and updateSelectionStatus then reads that state.
        mBuddyListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        mBuddyListView.setOnItemClickListener(this);

        mBtnAddBuddies = (ImageButton) mRootView.findViewById(R.id.img_add);

        mBtnRemoveBuddies = (ImageButton) mRootView.findViewById(R.id.img_remove);

        mBtnAddBuddies.setOnClickListener(this);

        mBtnRemoveBuddies.setOnClickListener(this);

        return this.mRootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The service or its UI engine may be absent; then no observer is registered and mPeEngine
        // stays null.
        if (RegisterService.getService() != null) {
            mUIEngine = RegisterService.getService().getUIEngine();
            if (mUIEngine != null) {
                // Add this screen as a listener to the contact manager.
                mUIEngine.addContactManagerObserver(this);
                this.mPeEngine = mUIEngine.getPeUIEngine();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Paired with the registration in onCreate; mUIEngine is non-null only if that
        // registration ran.
        if (mUIEngine != null) {
            // Remove this screen as a listener from the contact manager.
            mUIEngine.removeContactManagerObserver(this);
        }
    }

    /**
     * Falls back to the buddy's URI when the display name is null or empty.
     */
    private String getDisplayName(PeUIBuddy buddy) {

        String name = buddy.getDisplayName();

        if (null == name || name.length() == 0) {
            name = buddy.getUri();
        }

        return name;
    }

    /**
     * Called when a view has been clicked.
     *
     * @param v
	 *            The view that was clicked.
     */
    public void onClick(View v) {
        // Handle button click here.
        switch (v.getId()) {
            case R.id.img_add: {
                addBuddies();
                break;
            }
            case R.id.img_remove: {
                removeBuddies();
                break;
            }
        }
    }

    private void addBuddies() {

        // The add screen receives the current group ID, so buddies are added to the group shown
        // here.
        GroupAddBuddiesScreen fragment = new GroupAddBuddiesScreen(R.string.buddies_add_screen_tittle, mContext, mGroupID);

        RADialer rad = (RADialer) getActivity();

        rad.switchContentView(fragment, "GroupAddBuddiesScreen", true, true, false);
    }

    private void removeBuddies() {

        // Checked positions are matched to mBuddiesInGroup by index, so they must refer to the
        // list as last loaded.
        SparseBooleanArray array = mBuddyListView.getCheckedItemPositions();

        if (array.size() == 0) return;

        for (int i = 0; i < mBuddiesInGroup.size(); i++) {

            if (array.get(i)) {
                // Remove the buddy
                PeUIBuddy uiPeUIBuddy = mBuddiesInGroup.get(i);

                List<Short> listGroups = uiPeUIBuddy.getGroups();

                // A buddy in more than one group only loses this group's ID; a buddy with one
                // group or fewer is deleted outright.
                if (listGroups.size() > 1) {
                    // the buddy is in multiple groups, remove from this group.
                    List<Short> newGroups;
                    // Edits a copy so the buddy's own group list is not changed in place before
                    // the engine applies the new one.
                    newGroups = new ArrayList<Short>(listGroups);

                    removeGroupsOfGroup(newGroups, mGroupID);

                    mPeEngine.setGroups(uiPeUIBuddy.getUiID(), newGroups);

                } else {

                    // the buddy is in the only group, remove the buddy.
                    uiPeUIBuddy.setMarkForDelete(true);

                    // Each buddy is deleted through its own engine call with a one-element list.
                    List<PeApiBuddy> buddiesToDeleteList = new ArrayList<PeApiBuddy>();

                    buddiesToDeleteList.add(uiPeUIBuddy.apiBuddy());

                    mPeEngine.deleteBuddys(buddiesToDeleteList);
                }
            }
        }
    }

    /**
     * Removes only the first entry equal to groupID; each Short is unboxed and compared as an int.
     * For example, [3, 5, 3] with groupID 3 becomes [5, 3].
     */
    private void removeGroupsOfGroup(List<Short> listGroups, int groupID) {

        for (int j = 0; j < listGroups.size(); j++) {
            if (listGroups.get(j) == groupID)  // found it
            {
                // With an int argument, remove drops the entry at index j, not one equal in value.
                listGroups.remove(j);    // remove this tag
                break;
            }
        }
    }

    /**
     * Runs after the ListView has already toggled the tapped row, and copies the new state into
     * mCheckedBuddyUris and the row's icon.
     */
    private void updateSelectionStatus(ChildViewHolder holder, int itemPosition) {

        Log.d(TAG, "updateSelectionStatus pos=" + itemPosition);

        SparseBooleanArray array = mBuddyListView.getCheckedItemPositions();

        // Enabled whenever the checked-position array holds any entry.
        mBtnRemoveBuddies.setEnabled(array.size() > 0);

        holder.isSelected = array.get(itemPosition);

        // only need to record selection status of existing buddy
        PeUIBuddy buddy = (PeUIBuddy) mBuddyListView.getItemAtPosition(itemPosition);

        if (holder.isSelected) {
            mCheckedBuddyUris.add(buddy.getUri());
            holder.selectionIcon.setImageResource(R.drawable.circle_selected);
        } else {
            mCheckedBuddyUris.remove(buddy.getUri());
            holder.selectionIcon.setImageResource(R.drawable.circle_plus);
        }
    }

    public void onPageSelected() {
        super.onPageSelected();
        // When logged out or paused, leaves the screen, opening main view 6 if there is no
        // previous screen; the header and list are still refreshed afterwards.
        if (!this.mPeEngine.isLoggedIn() || this.mPeEngine.isPausePeUIEngine()) {
            if (!backToPreviousScreen()) {
                mContext.openMainView(6);
            }
        }
        this.refreshHeader();
        this.reloadGroup();
    }

    /**
     * Every contact-manager change reloads the group, whatever reasonCode is; the work is handed
     * to the UI thread of RADialer's context.
     */
    public void onChangeContactManager(int reasonCode) {
		// Implement as required by ContactManagerListener

        RADialer.getContext().runOnUiThread(new Runnable() {

            public void run() {
                // This must run on the UI thread.
                {
                    reloadGroup();
                    if (mPeEngine != null) {
                        // Both buttons are enabled only while the engine is not paused.
                        enableButton(!mPeEngine.isPausePeUIEngine());
                    }
                }
            }
        });
    }

    private void enableButton(boolean enable) {
        mBtnAddBuddies.setEnabled(enable);
        mBtnRemoveBuddies.setEnabled(enable);
    }

    public void onItemClick(AdapterView<?> l, View item, int position, long id) {

        // item is the tapped row view, whose tag was set by newView.
        ChildViewHolder holder = (ChildViewHolder) item.getTag();

        updateSelectionStatus(holder, position);
    }

    @Override
    public void onScreenSlidingCompleted() {
    }

    @Override
    public void loadHeader() {
        super.createHeader(R.layout.edit_buddies_screen_header);
    }

    @Override
    public void setContentMenu() {
        // The back arrow returns to the previous screen; the right-hand menu icon is hidden on
        // this screen.
        mActionBar.setMenuButtonCallBack(R.id.img_previous, new ActionBar.MenuCallBack() {

            @Override
            public void doAction() {
                backToPreviousScreen();

            }
        });

        ImageView imgRightIcon = (ImageView) mActionBar.getRootView().findViewById(R.id.img_menu);
        imgRightIcon.setVisibility(View.GONE);
        mActionBar.setTitle(R.id.tv_primary_title);
        mActionBar.setPrimaryTitle(mGroupName);
    }
}
