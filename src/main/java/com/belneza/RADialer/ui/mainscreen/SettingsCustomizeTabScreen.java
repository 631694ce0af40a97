/*
 * Shows the app's main sections as a drag-and-drop list so the user can reorder them, and saves
 * the new order after each drop. onCreate reads the current section order from the ScreenManager
 * singleton. onCreateContentView turns that order into the adapter's rows, and the drop listener
 * writes the adapter's order back through saveSettings. The adapter and list view are created in
 * onCreateContentView, so the listeners only work after the content view exists.
 */
package com.belneza.RADialer.ui.mainscreen;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belneza.RADialer.R;
import com.belneza.RADialer.RADialer;
import com.belneza.RADialer.RADialerUIEngine;
import com.belneza.RADialer.RegisterService;
import com.belneza.RADialer.jni.ax.AxUtils;
import com.belneza.RADialer.ui.DrapNDrop.DragListener;
import com.belneza.RADialer.ui.DrapNDrop.DragNDropListView;
import com.belneza.RADialer.ui.DrapNDrop.DropListener;
import com.belneza.RADialer.ui.DrapNDrop.RemoveListener;
import com.belneza.RADialer.ui.DrapNDrop.SectionObject;
import com.belneza.RADialer.ui.DrapNDrop.SettingsCustomizeTabAdapter;
import com.belneza.RADialer.ui.slidingmenu.framework.ActionBar;
import com.belneza.RADialer.ui.slidingmenu.framework.RADialerMainScreenAbstract;
import com.belneza.RADialer.ui.slidingmenu.framework.ScreenManager;
import com.belneza.RADialer.ui.slidingmenu.framework.SlidingBaseActivity;

import java.util.ArrayList;

/**
 * Registers as a register observer on the UI engine, but its callback does nothing, so registering
 * has no visible effect on this screen.
 */
public class SettingsCustomizeTabScreen extends RADialerMainScreenAbstract implements RADialerUIEngine.RADialerRegisterListener{
	
	DragNDropListView listView ;
	SettingsCustomizeTabAdapter mDrapNDropAdapter;
    /**
     * Section ids in display order; each id is also an index into ScreenManager.SCREEN_GROUP.
     */
    private int[] mSectionsOrder;
	private Activity m_Activity = null;
	
	public SettingsCustomizeTabScreen(int titleId, SlidingBaseActivity mContext) {
		super(SettingsCustomizeTabScreen.class, titleId, mContext);
	}

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        m_Activity = this.getActivity();

        // The service is initialised on demand here, so opening this screen first still brings up
        // the register service.
        RegisterService regService = RegisterService.getService();

        if (regService != null) {


            if (regService.isInitialized() == false) {
                /*
                 * Init if needed.
                 */
                regService.initialize();
            }


            // Reads the section order before returning, so the content view can still be built.
            if (regService.isSuccessfullyInitialized() == false) {

                /*
                 * Init of previous attempt failed. Shutdown the app
                 */

                AxUtils.safeLog(0, 1,
                        "SettingsNetworkScreen.onCreate(): Application initialization failed. Exiting.\n");

                RADialer.showExitDialog(m_Activity);
                mSectionsOrder = ScreenManager.getInstance().getSectionsOrder();
                return;
            }


            // Registers only when initialisation succeeded and the UI engine exists; a null
            // service or engine just skips registration.
            RADialerUIEngine uiEng = regService.getUIEngine();

            if(uiEng != null) {
                uiEng.addRegisterObserver(this);
            }

        }else{

            AxUtils.safeLog(2, 1,
                    "SettingsNetworkScreen.onCreate(): RegisterService is NULL.\n");

        }
        // Reached after a successful init and also when the service is null, so the list is built
        // in both cases.
        ScreenManager scrMgr = ScreenManager.getInstance();
        mSectionsOrder = scrMgr.getSectionsOrder();
    }

	@Override
	public void eventRegisterReceived() {
	}

    /**
     * A drop first reorders the adapter, then redraws and persists, so the saved order always
     * matches what the user sees.
     */
    private DropListener mDropListener =new DropListener() {
        public void onDrop(int from, int to) {

            mDrapNDropAdapter.onDrop(from, to);
            listView.invalidateViews();
            saveSettings();
        }};

        /**
         * Copies the adapter's current row ids into a new array and stores it; if the rows now
         * hold ids 2, 0, 1, the stored order becomes {2, 0, 1}.
         */
        private void saveSettings() {	
            mSectionsOrder = new int[mDrapNDropAdapter.getCount()];
            for(int i=0; i<mSectionsOrder.length; i++){
                mSectionsOrder[i]=mDrapNDropAdapter.getItem(i).mId;
            }
            ScreenManager scrMgr = ScreenManager.getInstance();
            scrMgr.setSectionsOrder(mSectionsOrder);
            scrMgr.storeSectionOrderFromConfigMgr();
        }

        /**
         * Removes the row from the adapter only; nothing is saved here, but the next drop saves an
         * order without the removed id.
         */
        private RemoveListener mRemoveListener =
            new RemoveListener() {
        public void onRemove(int which) {

            mDrapNDropAdapter.onRemove(which);
            listView.invalidateViews();
        }
    };

    private DragListener mDragListener =
            new DragListener() {

        // Highlight colour for the dragged row; onStartDrag stores the row's previous colour in
        // defaultBackgroundColor so onStopDrag can restore it.
        int backgroundColor =  0xe0103010;
        int defaultBackgroundColor;

        public void onDrag(int x, int y, ListView listView) {}

        // Hides the row and swaps its section image for the summary and ordering image; onStopDrag
        // reverses each of these changes.
        public void onStartDrag(View itemView) {

            itemView.setVisibility(View.INVISIBLE);
            defaultBackgroundColor = itemView.getDrawingCacheBackgroundColor();
            itemView.setBackgroundColor(backgroundColor);
            ImageView iv = (ImageView)itemView.findViewById(R.id.sectionImage);
            if (iv!=null) iv.setVisibility(View.INVISIBLE);
            TextView tv = (TextView)itemView.findViewById(R.id.sectionSumary);
            if (tv!=null) tv.setVisibility(View.VISIBLE);
            ImageView orderIv = (ImageView)itemView.findViewById(R.id.orderingImage);
            if (orderIv!=null) orderIv.setVisibility(View.VISIBLE);
        }

        public void onStopDrag(View itemView) {
            itemView.setVisibility(View.VISIBLE);
            itemView.setBackgroundColor(defaultBackgroundColor);
            ImageView iv = (ImageView)itemView.findViewById(R.id.sectionImage);
            if (iv!=null) iv.setVisibility(View.VISIBLE);
            TextView tv = (TextView)itemView.findViewById(R.id.sectionSumary);
            if (tv!=null) tv.setVisibility(View.INVISIBLE);
            ImageView orderIv = (ImageView)itemView.findViewById(R.id.orderingImage);
            if (orderIv!=null) orderIv.setVisibility(View.INVISIBLE);
        }
    };

	@Override
	protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.settings_customized_tabbar, container, false);
        
        // Each id must be a valid SCREEN_GROUP index, or the lookup below throws.
        ArrayList<SectionObject> content = new ArrayList<SectionObject>(mSectionsOrder.length);
        
        for(int i = 0; i < mSectionsOrder.length ; i++){
        	int titleStringId = ScreenManager.SCREEN_GROUP[mSectionsOrder[i]].getTitleId();
        	SectionObject section = new SectionObject(mSectionsOrder[i],getResources().getString(titleStringId));
            content.add(section);
        }

         listView = (DragNDropListView)view.findViewById(R.id.drapndropList);
         mDrapNDropAdapter =
                new SettingsCustomizeTabAdapter(mContext,
                        new int[] {R.xml.dragitem},
                        new int[] {R.id.sectionText},
                        content);

        listView.setAdapter(mDrapNDropAdapter);
        listView.setDropListener(mDropListener);
        listView.setRemoveListener(mRemoveListener);
        listView.setDragListener(mDragListener);
        return view;
	}
	
	@Override
	public void loadHeader() {
		createHeader(R.layout.screen_header_no_right_icon);
	}
	
	@Override
	public void setContentMenu() {
		setHomeAction(new ActionBar.MenuCallBack() {					
			@Override
			public void doAction() {
				// getActivity is null once the fragment is detached, so the home action then does
				// nothing.
				RADialer activity = (RADialer) getActivity();
				if (activity != null)
					activity.switchToPreviousContentView();
					
			}
		});
		
		mActionBar.setTitle(R.id.tv_primary_title);
		mActionBar.setPrimaryTitle(R.string.title_customize_tab_bar);
	}
	
	@Override
	public void onScreenSlidingCompleted() {
		// Centred short toast shown each time the screen finishes sliding in.
		Toast t = Toast.makeText(mContext, getString(R.string.toast_customize_tab_bar), Toast.LENGTH_SHORT);
		t.setGravity(Gravity.CENTER, 0, 0);
		t.show();
	}

}
