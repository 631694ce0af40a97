package com.belneza.RADialer.ui.mainscreen;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belneza.RADialer.R;
import com.belneza.RADialer.RADialer;
import com.belneza.RADialer.ui.DnDListView.DnDListView;
import com.belneza.RADialer.ui.DnDListView.DragListener;
import com.belneza.RADialer.ui.DnDListView.DropListener;
import com.belneza.RADialer.ui.menuscreen.CallRoutingScreen;
import com.belneza.RADialer.ui.slidingmenu.framework.ActionBar;
import com.belneza.RADialer.ui.slidingmenu.framework.RADialerMainScreenAbstract;
import com.belneza.RADialer.ui.slidingmenu.framework.SlidingBaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the three call routes in a drag-and-drop list. Dropping one row on another swaps the two
 * rows.
 */
public class CallRoutingReorderScreen extends RADialerMainScreenAbstract implements View.OnClickListener, DragListener, DropListener {
	
	List<NetWork> mNetworks = null;
	DnDListView mNetworkListView;
	/**
	 * Each route code fits in two bits, so one code can sit in each 2-bit field of the masks
	 * below.
	 */
	public static final int CALL_ROUTING_WIFI = 0x01;    //wi-fi
	public static final int CALL_ROUTING_CELL_DATA = 0x02; // cellular data
	public static final int CALL_ROUTING_CELL_VOICE = 0x03; // cellular-voice
	
	LayoutInflater mInflater;
	
	/* Mask for consecutive 2 bit <b>standard call route</b> */
	public static final int CALL_ROUTING_FIRST_MASK = 0x30;  //first consecutive 2 bit
	public static final int CALL_ROUTING_SECOND_MASK = 0x0c; //second consecutive 2 bit
	public static final int CALL_ROUTING_THIRD_MASK = 0x03; //third consecutive 2 bit
	
	/**
	 * @param idTitle
	 * @param context
	 */
	public CallRoutingReorderScreen(int idTitle, SlidingBaseActivity context) {
		super(CallRoutingReorderScreen.class, idTitle, context);
		// Keeps this fragment instance when the activity is recreated, so fields survive
		// configuration changes.
		setRetainInstance(true);
	}

	@Override
	public void loadHeader() {
		createHeader(R.layout.screen_header_no_right_icon);
	}

	@Override
	public void setContentMenu() {
		super.setHomeAction(new ActionBar.MenuCallBack() {
			
			@Override
			public void doAction() {
				RADialer activity = (RADialer)getActivity();
				if (activity != null) {
					activity.switchToPreviousContentView();
				}
			}
		});
		mActionBar.setTitle(R.id.tv_primary_title);
		mActionBar.setPrimaryTitle(R.string.call_routing_title);
		
	}

	@Override
	protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.call_routing_reorder_screen, container, false);
		mNetworkListView = (DnDListView)mRootView.findViewById(R.id.lvNetworks);
		
		String str = String.format("%d", CALL_ROUTING_FIRST_MASK);
		Log.d("onCreateContentView", str);
		
		str = String.format("%d", CALL_ROUTING_SECOND_MASK);
		Log.d("onCreateContentView", str);
		
		createListNetworks();
		
		NetWorkAdapter adapter = new NetWorkAdapter();
		mNetworkListView.setAdapter(adapter);
		mNetworkListView.setDragListener(this);
		mNetworkListView.setDropListener(this);
		return mRootView;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The adapter inflates rows with this inflater, so it must exist before the list draws.
		mInflater = LayoutInflater.from(getActivity());
	}

	@Override
	public void onClick(View v) {
		getFragmentManager().popBackStack();
	}
	
	/**
	 * <p>Creates list of existing networks</p>
	 */
	void createListNetworks(){
		// The list is rebuilt in the fixed order voice, Wi fi, data each time the content view is
		// created.
		mNetworks = new ArrayList<NetWork>();
		addNewNetworkItem(CALL_ROUTING_CELL_VOICE);
		addNewNetworkItem(CALL_ROUTING_WIFI);
		addNewNetworkItem(CALL_ROUTING_CELL_DATA);
	}
	
	//Network item
	class NetWork{
		 private String title;  
		 private int order;
		 private int networkCode;
		 private String summary;
		 
		 /**
		  * @param _title String title
		  * @param _order int order position
		  * @param _summary String summary descryption which will be shown in network item
		  */
		 public NetWork(String _title, int _order, String _summary){
			  title = _title;
			  order = _order;
			  // The code is taken from the constructor argument and setOrder never changes it, so
			  // it still identifies the network after rows move.
			  networkCode = _order;
			  summary =  _summary;
		 }
		 
		 /**
		  * <p>Returns network code</p> 
		  * @return network code
		  */
		 public int GetNetworkCode(){
			 return networkCode;
		 }
		  
		 /**
		 * @return String title
		 */
		public String getTitle() {
			return title;
		}
		/**
		 * @param _title String title for setting
		 */
		public void setTitle(final String _title) {
			this.title = _title;
		}
		/**
		 * @return int order position for returning
		 */
		public int getOrder() {
			return order;
		}
		/**
		 * @param _order int order position for setting
		 */
		public void setOrder(int _order) {
			this.order = _order;
		}
		public String getSummary() {
			return summary;
		}
		public void setSummary(String _summary) {
			this.summary = _summary;
		}
		 
		   
	 }
	
	/**
	 * Adds new network item to network list representation
	 * @param newNetwork
	 */
	void addNewNetworkItem(int newNetwork){
		switch (newNetwork) {
		case CALL_ROUTING_WIFI:
			Context context = (Context)mContext;
			String summary = CallRoutingScreen.getWifiSummary(context);
			mNetworks.add(new NetWork("Wi fi", CALL_ROUTING_WIFI, summary));
			break;
		case CALL_ROUTING_CELL_DATA:	
			context = (Context)mContext;
			summary = CallRoutingScreen.getCellDataSummary(context);
			mNetworks.add(new NetWork("Cellular Data", CALL_ROUTING_CELL_DATA, summary));
			break;
		case CALL_ROUTING_CELL_VOICE:
			context = (Context)mContext;
			summary = CallRoutingScreen.getCellVoiceSummary(context);
			mNetworks.add(new NetWork("Cellular Voice", CALL_ROUTING_CELL_VOICE, summary));
			break;
		// Any other code adds no row.
		default:
			break;
		}
	}
	
	
	/** 
	 * <p> Swaps the items at the two positions of the network list </p>
	 * @param fromPosition current item's position
	 * @param toPosition position where current item must be changed
	 */
	void swapNetworkPosition(int fromPosition, int toPosition){
		
		// This swaps the two items rather than moving one, so the items between them keep their
		// places. Both indexes must be in range, or List.get and List.set throw
		// IndexOutOfBoundsException.
		NetWork temp = mNetworks.get(fromPosition);
		mNetworks.set(fromPosition, mNetworks.get(toPosition));
		mNetworks.set(toPosition, temp);
	}
	
	//class adapter for binding with DnDListView
		class NetWorkAdapter extends BaseAdapter {
		
			public NetWorkAdapter() {
				
			}
			
			@Override
			public int getCount() {
				// Before the list is built, the adapter reports zero rows.
				return  (mNetworks != null)?mNetworks.size():0;
			}
	
			@Override
			public Object getItem(int position) {
				if(mNetworks!= null && position >= 0 && position < mNetworks.size())
				{
					return mNetworks.get(position);
				}
				return null;
			}
	
			@Override
			public long getItemId(int position) {
				return 0;
			}
	
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = null;
				if(mNetworks != null && position >= 0 && position < mNetworks.size())
				{
					NetworkHolder holder = new NetworkHolder();
					if(convertView == null){
						//create and initialize a screen for list view using inflator
						convertView = mInflater.inflate(R.layout.call_routing_reorder_item, null);
						
						holder.imgNetwork = (ImageView) convertView.findViewById(R.id.imgNetwork);
						holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitleNetwork);
						holder.tvSummary = (TextView) convertView.findViewById(R.id.tvSummaryNetwork);
						convertView.setTag(holder);
					}
					holder = (NetworkHolder) convertView.getTag();
					//get current Network item
					NetWork vNetwork = mNetworks.get(position);
					holder.tvTitle.setText(vNetwork.getTitle());
					holder.tvSummary.setText(vNetwork.getSummary());
					view = convertView;
				}
				// Out-of-range positions get a null view.
				return view;
			}
	
			class NetworkHolder {
				ImageView imgNetwork;
				TextView tvTitle;
				TextView tvSummary;
			}
	
		}	
		
		
		/**
		 * <p> Called after an item is dropped on the list </p>
		 * <p> Swaps the two items and refreshes the list with a new adapter </p>
		 */
		@Override
		public void onDrop(int from, int to) {
			
			swapNetworkPosition(from, to);
			for (int i = 0; i < mNetworks.size(); i++){
			}
			// A new adapter rebinds every row in the swapped order.
			NetWorkAdapter adapter = new NetWorkAdapter();
			mNetworkListView.setAdapter(adapter);
			
			int res = 0;
			// This packs the order into the mask fields: first route at bits 4-5, second at bits
			// 2-3, third at bits 0-1. For example, voice, Wi fi, data gives (3<<4)|(1<<2)|2 =
			// 48+4+2 = 54.
			res |= (mNetworks.get(0).GetNetworkCode()) << 4;
			res |=(mNetworks.get(1).GetNetworkCode() << 2);
			res|= mNetworks.get(2).GetNetworkCode();
		}		
			

		@Override
		public void onStartDrag(View itemView) {
			// do nothing 
			
		}
	
		@Override
		public void onDrag(int x, int y, ListView listView) {
			//do nothing
		}


		@Override
		public void onStopDrag(View itemView) {
			//do nothing			
		}


		@Override
		public void onScreenSlidingCompleted() {
			
		}



}
