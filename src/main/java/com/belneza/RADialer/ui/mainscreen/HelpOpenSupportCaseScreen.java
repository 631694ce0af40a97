/*
 * Lists four support-case categories (general question, call dropped, poor audio quality and
 * one-way audio) and opens a follow-up screen for the chosen one. onCreateContentView builds the
 * title array and binds it to the list through HelpCaseAdapter, which inflates one row per title.
 * onItemClick maps the tapped position back to a category through the index constants. Only the
 * general-question row leads to another screen: a new HelpGeneralQuestionScreen handed to the
 * hosting RADialer activity. The cached activity serves both as the adapter's inflation context
 * and as the navigation host.
 */
package com.belneza.RADialer.ui.mainscreen;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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

public class HelpOpenSupportCaseScreen extends RADialerMainScreenAbstract implements AdapterView.OnItemClickListener{
    /**
     * These are row positions, and each must equal the index of the matching title in the array
     * built in onCreateContentView.
     */
    private final static int GENERAL_QUESTION_INDEX = 0;
    private final static int CALL_DROPPED_INDEX = 1;
    private final static int POOR_AUDIO_QUALITY_INDEX = 2;
    private final static int ONE_WAY_AUDIO_INDEX = 3;
    private ListView mHelpList;
    private Activity mActivity;

    public HelpOpenSupportCaseScreen(int titleId, SlidingBaseActivity mContext) {
        super(HelpOpenSupportCaseScreen.class,titleId ,mContext);
        // The fragment object and its fields are kept across activity recreation.
        setRetainInstance(true);
    }
    
@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	 // The adapter and the navigation in onItemClick both use this; onCreateView refreshes it
	 // when the activity is recreated.
	 mActivity = this.getActivity();
}

@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
	mActivity = this.getActivity();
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
protected View onCreateContentView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
    mRootView = inflater.inflate(R.layout.help_list, container, false);
    mHelpList = (ListView)mRootView.findViewById(R.id.help_list_view);
    // Array order defines the list positions: general question is 0 and one-way audio is 3, which
    // matches the index constants.
    String[] supportCaseTitles = new String[] {
        getString(R.string.general_question),
        getString(R.string.call_dropped),
        getString(R.string.poor_audio_quality),
        getString(R.string.one_way_audio)
    };
    // A new adapter is created each time the view is built, using the cached activity as its
    // inflation context.
    mHelpList.setAdapter(new HelpCaseAdapter(mActivity, supportCaseTitles));
    mHelpList.setOnItemClickListener(this);
    return mRootView;
}

@Override
public void onResume() {
    super.onResume();
}

@Override
public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // Ignores clicks from any list other than this screen's help list.
    if(parent.getId() == R.id.help_list_view){
        // Only position 0 has a case; positions 1 to 3 fall through to default.
        switch (position) {
	        case GENERAL_QUESTION_INDEX:
	            // Navigation needs a RADialer host, and under any other activity the tap is
	            // ignored. The cast to SlidingBaseActivity supplies the constructor's context
	            // argument.
	            if (mActivity instanceof RADialer) {
	                RADialer fca = (RADialer) mActivity;
	                Fragment fragment = new HelpGeneralQuestionScreen(
	                        R.string.general_question_title, (SlidingBaseActivity) mActivity);
	                fca.switchContentView((RADialerScreenAbstract) fragment, "HelpGenaralQuestion", true, true);
	            }
	            break;
            default:
                break;
        }
    }
    
}

@Override
public void onScreenSlidingCompleted() {
   
}

/**
 * Maps a fixed array of titles to rows: getCount is the array length, and getItem returns the
 * title at the given position.
 */
private class HelpCaseAdapter extends BaseAdapter{
    private String[] mSupportCaseTitles;
    private Context mContext;
    
    public HelpCaseAdapter(Context context, String[] list){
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
        View view;
        // Reuses a recycled row when the list offers one and inflates a new row only otherwise.
        // bindView always runs, because a recycled row still shows its previous title.
        if (convertView != null) {
            view = convertView;
        } else {
            view = newView(parent);
        }
        bindView(view, position);
        return view;
    }
    
    private View newView(ViewGroup parent) {
        // Inflating against the parent without attaching gives the row the parent's layout
        // parameters while leaving the ListView to add it.
        final View view = ((LayoutInflater)
                mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.help_list_item, parent, false);
        return view;
    }
    
    private void bindView(View view, int position) {
        
        TextView supportCaseTv = (TextView)view.findViewById(R.id.support_case_tv);
        supportCaseTv.setText(mSupportCaseTitles[position]);
    }
}
}
