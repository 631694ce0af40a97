/*
 * Shows the presence groups as a list and opens the shared GroupDetailScreen for a tapped group.
 * The list is rebuilt from the presence UI engine when the screen finishes sliding in, and when
 * the engine reports one of four data-change codes. Each row view carries a GroupItemTag with its
 * group's ID and name, which the click listener reads to pick the group. The screen registers with
 * the engine in onCreate and unregisters in onDestroy.
 */
package com.belneza.RADialer.ui.mainscreen;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belneza.RADialer.PresenceUIEngine;
import com.belneza.RADialer.R;
import com.belneza.RADialer.RADialer;
import com.belneza.RADialer.RegisterService;
import com.belneza.RADialer.jni.ax.AxUtils;
import com.belneza.RADialer.ui.PeUIGroup;
import com.belneza.RADialer.ui.slidingmenu.framework.ActionBar;
import com.belneza.RADialer.ui.slidingmenu.framework.RADialerMainScreenAbstract;
import com.belneza.RADialer.ui.slidingmenu.framework.SlidingBaseActivity;

import java.util.List;

public class GroupsMainScreen extends RADialerMainScreenAbstract implements PresenceUIEngine.PeUIEngineListener {
	// The UI engine listener must be added after the main UI engine, i.e. RADialerUIEngine, is created. 
	private PresenceUIEngine mUIEngine = null;
	private ListView mGroupListView;
    
	public GroupsMainScreen(int titleId, SlidingBaseActivity context) {
		super(GroupsMainScreen.class, titleId, context);
		// Keeps this fragment instance across activity re-creation, so mUIEngine and the
		// registered observer carry over.
		setRetainInstance(true);
	}

	@Override
	protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.groups_screen, container, false);
		mGroupListView = (ListView) mRootView.findViewById(R.id.list_groups);
		mGroupListView.setOnItemClickListener(groupItemClickListener);
		return mRootView;
	}

	@Override
	public void loadHeader() {
		createHeader(R.layout.screen_header_one_right_icon);
	}
	
	@Override
	public void setContentMenu() {
		super.setHomeAction(new ActionBar.MenuCallBack() {

			@Override
			public void doAction() {
				backToPreviousScreen();
			}

		});
		
		// Add edit action on the right icon.
		mActionBar.setMenuImageViewCallBack(R.id.img_right_icon,
				R.drawable.actionbar_edit_icon, new ActionBar.MenuCallBack() {

					@Override
					public void doAction() {
						// A new edit screen is created on each tap.
						GroupsEditScreen fragment = new GroupsEditScreen(R.string.group_edit, (SlidingBaseActivity) getActivity());
						RADialer rad = (RADialer) getActivity();
						rad.switchContentView(fragment, "PresenceGroupsEdit", false, true, false);
					}
				});
		
		mActionBar.setTitle(R.id.tv_primary_title);
		
		mActionBar.setTitle(R.id.tv_primary_title);
		mActionBar.setPrimaryTitle(R.string.groups);
	}
	
    /**
     * Assumes RegisterService has a running service. Registers with the presence engine only when
     * its UI engine exists, leaving mUIEngine null otherwise.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Get a reference to the UI engine.
        if (RegisterService.getService().getUIEngine() != null) {
	        mUIEngine = RegisterService.getService().getUIEngine().getPeUIEngine();
	        
	        // Add this screen as a listener to the presence UI engine.
	        mUIEngine.addUIEngineObserver(this);
        }
    }
    
    public void onDestroy() {
    	super.onDestroy();
    	
    	if (mUIEngine != null) {
    		// Remove this screen as a listener from the presence UI engine.
    		mUIEngine.removeUIEngineObserver(this);
    	}
    }
    
    public void onResume() {
		super.onResume();
		
		// The list is reloaded in onScreenSlidingCompleted, not here.
	}
    
	@Override
	public void onPageSelected() {
		super.onPageSelected();

        // Leaves the screen when logged out or paused, falling back to main view 6 when there is
        // no previous screen.
        if (!mUIEngine.isLoggedIn() || mUIEngine.isPausePeUIEngine()) {
            if (!backToPreviousScreen()) {
                mContext.openMainView(6);
            }
        }
	}
	
	@Override
	public void onPeDataChangedListener(int reasonCode, Object object) {
		// Only these four reason codes rebuild the list; all others are ignored.
		if (reasonCode == 2 ||
			reasonCode == 7 ||
			reasonCode == 9 || 
			reasonCode == 8){
				reloadListView();
		}
	}

	@Override
	public void onPresenceStateChanged(int myPresenceState) {
	}
	
	private void reloadListView() {
		// Builds a new adapter over a fresh group list on each reload rather than updating the old
		// adapter.
		List<PeUIGroup> peUIGroupList = mUIEngine.getGroupsExcept(true, false, false);
		
		mGroupListView.setAdapter(null);
		mGroupListView.setAdapter(new GroupsListAdapter(getActivity(), peUIGroupList));
	}
	
	private class GroupsListAdapter extends BaseAdapter {

		private Context mContext;
		private List<PeUIGroup> groupList;

		public GroupsListAdapter(Context context, List<PeUIGroup> groupList) {
			this.mContext = context;
			this.groupList = groupList;
		}

		public int getCount() {
			return groupList.size();
		}

		public Object getItem(int position) {
			return groupList.get(position);
		}

		public long getItemId(int position) {
				return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final View view = convertView != null ? convertView: newView(parent);
			this.bindView(view, position);
			return view;
		}

		private View newView(ViewGroup parent) {
			LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View view = layoutInflater.inflate(
					R.layout.groups_item_view, parent, false);
			return view;
		}
		
		private void bindView(View view, final int position) {
			TextView mGroupNameTextView = (TextView) view.findViewById( R.id.tv_group_name);
			String groupName = groupList.get(position).getDisplayName();
			int groupId = groupList.get(position).getGroupID();
			mGroupNameTextView.setText(groupName);
			// Used to get scrolling text to work.
			mGroupNameTextView.setSelected(true);
			// The tag is rewritten on every bind, so a recycled row always carries the group at
			// its current position.
			view.setTag(new GroupItemTag(groupId, groupName));
		}
	}
	AdapterView.OnItemClickListener groupItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Rows without a tag are ignored.
			GroupItemTag groupItemTag = (GroupItemTag) view.getTag();
			if (groupItemTag != null) {
				// Reuses the single detail screen instance, which getInstance resets for this
				// group.
				GroupDetailScreen fragment = GroupDetailScreen.getInstance(R.string.groups, mContext, groupItemTag.groupName, groupItemTag.groupId);
				RADialer rad = (RADialer) getActivity();
				rad.switchContentView(fragment, "GroupDetailScreen", true, true);
			}
		}
	};

	public class GroupItemTag {
		public int groupId;
		public String groupName;

		public GroupItemTag(int groupId, String groupName) {
			this.groupId = groupId;
			this.groupName = groupName;
		}
	}

	@Override
	public void onPresenceStatePaused(boolean isPause) {
		AxUtils.axLog(4, 11, "PresenceGroupsActivity: onPresenceStatePaused: " + isPause + "\n");
	}

	@Override
	public void onScreenSlidingCompleted() {
		// The group list is rebuilt each time the screen finishes sliding in.
		reloadListView();
	}
}
