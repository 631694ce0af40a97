/*
 * Shows a two-entry help menu and opens the support-case screen when the first entry is tapped.
 * Titles are built from string resources in onCreateContentView and shown through a small adapter.
 * The tapped position is matched against the index constants, so the order of the titles array
 * must match those constants.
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
import android.widget.ListView;
import android.widget.TextView;

import com.belneza.RADialer.R;
import com.belneza.RADialer.RADialer;
import com.belneza.RADialer.ui.slidingmenu.framework.ActionBar;
import com.belneza.RADialer.ui.slidingmenu.framework.RADialerMainScreenAbstract;
import com.belneza.RADialer.ui.slidingmenu.framework.RADialerScreenAbstract;
import com.belneza.RADialer.ui.slidingmenu.framework.SlidingBaseActivity;

public class HelpContactTechSpportScreen extends RADialerMainScreenAbstract implements AdapterView.OnItemClickListener {

	private ListView mHelpList;
	private Activity mActivity;

	/**
	 * Indices into the titles array built in onCreateContentView; reordering that array requires
	 * changing these.
	 */
	private static final int OPEN_SUPPORT_CASE_INDEX = 0;
	private static final int CALL_TECH_SUPPORT_INDEX = 1;
	
	/**
	 * Adapter over a fixed array of titles, one string per row.
	 */
	private class HelpCaseAdapter extends BaseAdapter {
		private Context mContext;
		private String[] mSupportCaseTitles;
		
		public HelpCaseAdapter(Context context, String[] list) {
			mSupportCaseTitles = list;
			mContext = context;
		}
		
		@Override
		public int getCount() {
			return mSupportCaseTitles.length;
		}

		@Override
		public Object getItem(int position) {
			return mSupportCaseTitles[position];
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when the ListView supplies one.
			final View view = convertView != null ? convertView : newView(parent);
			
			bindView(view, position);
			
			return view;
		}
		
		private View newView(ViewGroup parent) {
			final LayoutInflater layoutInflater =
					(LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view;
			
			view = layoutInflater.inflate(R.layout.help_list_item, parent, false);
		
			return view;
		}
		
		private void bindView(View view, int position) {
			TextView supportCaseTv = (TextView) view.findViewById(R.id.support_case_tv);
			supportCaseTv.setText(mSupportCaseTitles[position]);
		}
	}
	
	public HelpContactTechSpportScreen(int titleId, SlidingBaseActivity context) {
		super(HelpContactTechSpportScreen.class, titleId, context);
		setRetainInstance(true);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Used as the adapter's context and as the activity that performs navigation.
		mActivity = getActivity();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Set again before delegating view creation, so the field refers to the current activity.
		mActivity = getActivity();
		return super.onCreateView(inflater, container, savedInstanceState);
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
		
		mActionBar.setTitle(R.id.tv_primary_title);
	}
	
	@Override
	protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.help_list, container, false);

		mHelpList = (ListView) mRootView.findViewById(R.id.help_list_view);
	
		String[] supportCaseTitles = {getString(R.string.open_support_case), getString(R.string.call_tech_support)};
		mHelpList.setAdapter(new HelpCaseAdapter(mActivity, supportCaseTitles));
		mHelpList.setOnItemClickListener(this);
		
		return mRootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		RADialerScreenAbstract screen = null;
		
		// Only clicks from the help list are handled.
		if (l.getId() == R.id.help_list_view) {
			switch (position) {
				case OPEN_SUPPORT_CASE_INDEX:
					// Navigation needs RADialer's switchContentView; with any other activity the
					// tap has no effect.
					if (mActivity instanceof RADialer) {
						RADialer dialer = (RADialer) mActivity;
						screen = new HelpOpenSupportCaseScreen(R.string.open_support_case_title, (SlidingBaseActivity)mActivity);
						dialer.switchContentView(screen, "HelpOpenSupportCase", true, true);
					}					
					break;
				case CALL_TECH_SUPPORT_INDEX:
					break;	
			}
		}
	}

	@Override
	public void onScreenSlidingCompleted() {
	}
}
