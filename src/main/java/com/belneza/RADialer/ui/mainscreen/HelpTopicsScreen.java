/*
 * Displays a searchable list of help topics. onCreateContentView inflates the search field and the
 * topic list, and registers this screen as the field's text watcher and the list's click listener,
 * but leaves the list without an adapter. The topics appear only when onScreenSlidingCompleted
 * calls loadHelpTopic, which binds a fixed set of seven titles through HelpTopicsAdapter. That
 * adapter reuses the help_list_item row layout and its support_case_tv text view, with the cached
 * activity as its inflation context.
 */
package com.belneza.RADialer.ui.mainscreen;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belneza.RADialer.ContactSearchEditText;
import com.belneza.RADialer.R;
import com.belneza.RADialer.ui.slidingmenu.framework.ActionBar;
import com.belneza.RADialer.ui.slidingmenu.framework.RADialerMainScreenAbstract;
import com.belneza.RADialer.ui.slidingmenu.framework.SlidingBaseActivity;

public class HelpTopicsScreen extends RADialerMainScreenAbstract implements AdapterView.OnItemClickListener,TextWatcher{
    private ListView mTopicList;
    private Activity mActivity;
    private ContactSearchEditText mTopicSearchEditText;
    public static final String ALLOW_ROTATE = "allow_rotate";
    private boolean isAllowRotate = false;
    public HelpTopicsScreen(int titleId, SlidingBaseActivity mContext) {
        super(HelpTopicsScreen.class,titleId ,mContext);
        // The fragment object and its fields are kept across activity recreation.
        setRetainInstance(true);
    }
    
@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	 // Cached for use as the adapter context in loadHelpTopic, and refreshed again in onCreateView
	 // after recreation.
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
    mRootView = inflater.inflate(R.layout.help_topic_list, container, false);
    mTopicSearchEditText = (ContactSearchEditText)mRootView.findViewById(R.id.topic_search);
    // Text changes in the search field are delivered to this screen's TextWatcher methods.
    mTopicSearchEditText.addTextChangedListener(this);
    mTopicList = (ListView)mRootView.findViewById(R.id.help_topic_list_view);
    // Row taps in the topic list are delivered to onItemClick below.
    mTopicList.setOnItemClickListener(this);
    return mRootView;
}

@Override
public void onResume() {
    super.onResume();
}

/**
 * Depends on mTopicList from onCreateContentView and on mActivity. Each call installs a new
 * adapter that replaces any earlier one, so repeated calls still leave one copy of the list.
 */
protected void loadHelpTopic(){
    String[] helpTopicTitles = new String[] {
        "Mobility 7 New Features",
        "Call Routing Modes",
        "A Help Topic",
        "Topic 1",
        "Topic 2",
        "Topic 3",
        "Topic 4"
    };
    mTopicList.setAdapter(new HelpTopicsAdapter(mActivity, helpTopicTitles));
}

@Override
public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    if(parent.getId() == R.id.help_list_view){
    }
}

@Override
public void afterTextChanged(Editable s) {
    
}

@Override
public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    
}

@Override
public void onTextChanged(CharSequence s, int start, int before, int count) {
    
}

@Override
public void onScreenSlidingCompleted() {
   // Topics load only after the slide-in finishes, so the list stays empty while the screen is
   // moving.
   loadHelpTopic();
}

/**
 * Maps the fixed title array to rows: getCount is the array length, and getItem returns the title
 * at the given position.
 */
private class HelpTopicsAdapter extends BaseAdapter{
    private String[] mTopicTitles;
    private Context mContext;
    
    public HelpTopicsAdapter(Context context, String[] list){
        mTopicTitles = list;
        mContext = context;
    }

    @Override
    public int getCount() {
        return mTopicTitles.length;
    }

    @Override
    public Object getItem(int position) {
        return mTopicTitles[position];
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        // Reuses a recycled row when one is offered. bindView always runs, because a recycled row
        // still shows its old title.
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
        // parameters, and the ListView adds it itself.
        final View view = ((LayoutInflater)
                mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.help_list_item, parent, false);
        return view;
    }
    
    private void bindView(View view, int position) {
        
        // Shares the row layout with the support-case list, which is why the id is
        // support_case_tv.
        TextView supportCaseTv = (TextView)view.findViewById(R.id.support_case_tv);
        supportCaseTv.setText(mTopicTitles[position]);
    }
}
}
