/*
 * Presents the call handling modes as selectable availability states and reflects the current mode
 * back into the list. The static AS_INFO table ties each mode value to a label and to round and
 * square icons. getChmNames and getChmImages supply six list rows, in the same order as AS_INFO
 * entries 1 through 6. A click asks CasManager to set a mode and shows the spinner, and
 * handleChmUpdated later hides it and checks the matching row. While resumed, the screen also
 * listens to the presence engine so that a new custom status text relabels the custom row.
 */
package com.belneza.RADialer.ui.mainscreen;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.belneza.RADialer.PresenceUIEngine;
import com.belneza.RADialer.R;
import com.belneza.RADialer.RegisterService;
import com.belneza.RADialer.cas.CasManager;
import com.belneza.RADialer.jni.ax.AxLog;
import com.belneza.RADialer.jni.configmgr.configMgr;
import com.belneza.RADialer.ui.slidingmenu.framework.SlidingBaseActivity;
import com.belneza.RADialer.util.NewRelicHelpers;

public class AvailabilityStateScreen extends CHMScreen implements PresenceUIEngine.PeUIEngineListener{

	/**
	 * One availability state: a label resource, round and square icon resources, and the call
	 * handling mode value it stands for.
	 */
	public static class AvailabilityInfo {
		public int descriptionId;
		public int imageId;
		public int squareImageId;
		public int casValue;
		/**
		 * Last non-blank presence note seen by getCustomText; it is returned whenever the engine
		 * is missing or its note is blank.
		 */
		private static String DEFAULT_CUSTOM_TEXT = "Custom";
		public AvailabilityInfo(int d, int iRound, int iSquare, int iCas) {
			descriptionId = d;
			imageId = iRound;
			casValue = iCas;
			squareImageId = iSquare;
		}
		
		// 5 is the custom call handling mode
		public boolean isCustom() {
			return casValue == 5;
		}

		// valid call handling modes range from 1 (available) to 6 (do not disturb)
		public boolean isUnknown() {
			return casValue < 1 ||
					casValue > 6;
		}
		
		/**
		 * Linear search of AS_INFO by mode value; a value with no entry, such as 0 or 9, falls
		 * back to AS_INFO[0], the offline state.
		 */
		public static AvailabilityInfo getAvailabilityInfo (int casValue) {
			for (AvailabilityInfo item : AS_INFO) {
				if (item.casValue == casValue) {
					return item;
				}
			}
			return AS_INFO[0];
		}
		
		/**
		 * Reads the note of the user's own presence when the register service and its presence
		 * engine exist. A non-blank note is returned and also cached in DEFAULT_CUSTOM_TEXT, so a
		 * later call that cannot reach the engine, or that sees a blank note, still returns the
		 * latest real text.
		 */
		public static String getCustomText() {
			PresenceUIEngine mPeUIEngine = RegisterService.getService()!=null?RegisterService.getService().getUIEngine().getPeUIEngine():null;
			
			if (mPeUIEngine!=null) {
				String message = mPeUIEngine.getSelfPresence().getNote();
				if (TextUtils.isEmpty(message.trim()) == false) {
					DEFAULT_CUSTOM_TEXT = message;
					return message;
				}
			}
			
			return DEFAULT_CUSTOM_TEXT;
		}
		
		/**
		 * Only the custom state takes its label from the presence note; every other state resolves
		 * its fixed string resource through the given context.
		 */
		public String getDescriptionText(Context ctx) {
			String text = (isCustom() ? getCustomText() : ctx.getString(descriptionId));
			return text;
		}
	}
	
	/**
	 * Resolved once, when the screen is constructed; if the register service was not running then,
	 * this stays null and presence events are not observed by this instance.
	 */
	private PresenceUIEngine mPeUIEngine = RegisterService.getService()!=null?RegisterService.getService().getUIEngine().getPeUIEngine():null; 
	
	/**
	 * Row 0 is the offline state and the lookup fallback; the rows after it follow list order,
	 * which puts do not disturb (6) before custom (5). Each square icon depends on
	 * configMgr.isServerCosmo().
	 */
	public static AvailabilityInfo[] AS_INFO = new AvailabilityInfo[] {
		new AvailabilityInfo(
			R.string.availability_offline, 
			R.drawable.availability_state_grey,
			!configMgr.isServerCosmo() ? R.drawable.availability_state_grey_square: R.drawable.bg_avl_gray_square,
			-1),
		new AvailabilityInfo(
			R.string.availability_available, 
			R.drawable.availability_state_green,
			!configMgr.isServerCosmo() ?R.drawable.availability_state_green_square:R.drawable.bg_avl_green_square,
			1),			
		new AvailabilityInfo(
			R.string.availability_in_a_meeting, 
			R.drawable.availability_state_yellow,
			!configMgr.isServerCosmo() ?R.drawable.availability_state_yellow_square:R.drawable.bg_avl_yellow_square,
			2),
		new AvailabilityInfo(
			R.string.availability_out_of_office, 
			R.drawable.availability_state_red,
			!configMgr.isServerCosmo() ?R.drawable.availability_state_red_square:R.drawable.bg_avl_red_square,
			3),
		new AvailabilityInfo(
			R.string.availability_vacation, 
			R.drawable.availability_state_red,
			!configMgr.isServerCosmo() ?R.drawable.availability_state_red_square:R.drawable.bg_avl_red_square,
			4),
		new AvailabilityInfo(
			R.string.availability_do_not_disturb, 
			R.drawable.availability_state_red,
			configMgr.isServerCosmo() ?R.drawable.bg_avl_red_square:R.drawable.availability_state_red_square,
			6),
		new AvailabilityInfo(
			R.string.availability_custom, 
			R.drawable.availability_state_grey,
			!configMgr.isServerCosmo() ?R.drawable.availability_state_grey_square:R.drawable.bg_avl_gray_square,
			5)
	};
	
	public AvailabilityStateScreen(SlidingBaseActivity context, int viewId) {
		super(context, viewId);
	}

	@Override
	public void onResume() {
		super.onResume();
		AxLog.d("AvailabilityStateScreen.onResume()\n");
		// Paired with the removal in onPause so that the engine holds this screen as an observer
		// only while it is resumed.
		if (mPeUIEngine!=null) {mPeUIEngine.addUIEngineObserver(this);}
	}

	@Override
	public void onPause() {
		super.onPause();
		AxLog.d("AvailabilityStateScreen.onPause()\n");
		if (mPeUIEngine!=null) {mPeUIEngine.removeUIEngineObserver(this);}
	}
	
	@Override
	protected int[] getChmImages() {
		return new int[] {
				R.drawable.availability_state_green,
				R.drawable.availability_state_yellow,
				R.drawable.availability_state_red,
				R.drawable.availability_state_red,
				R.drawable.availability_state_red,
				R.drawable.availability_state_grey
		};
	}

	@Override
	protected String[] getChmNames(Context context) {
		Resources res = context.getResources();
		String[] names = new String[] {
				res.getString(R.string.availability_available),
				res.getString(R.string.availability_in_a_meeting),
				res.getString(R.string.availability_out_of_office),
				res.getString(R.string.availability_vacation),
				res.getString(R.string.availability_do_not_disturb),
				AvailabilityInfo.getCustomText()
		};
		return names;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		AvailabilityInfo itemInfo = AS_INFO[position];
		
		// A false return sends control straight to the failure path with no spinner; on success
		// isSettingChm is set before the spinner appears.
		if (CasManager.getInstance().setChm(itemInfo.casValue)) {
			isSettingChm = true;
			
			NewRelicHelpers.recordSetCallHandlingModeAttemptFromAvailabilityStateScreen(itemInfo.casValue);
			showSpinner();
		}
		else {
			handleSetChmFailed(null, null);
		}
	}

	@Override
	protected void handleChmUpdated(final int newChm) {
		// Posted to the UI thread because the adapter and list view are changed here.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hideSpinner();
				// Fallback used only when newChm has no entry in AS_INFO.
				int newIndex = newChm - 1;
				
				// the list omits the offline entry, so list index is AS_INFO index - 1
				for (int i=0; i<AS_INFO.length; i++) {
					if (AS_INFO[i].casValue==newChm) {
						newIndex = i-1;
						break;
					}
				}
				
				// Worked cases: 6 is found at AS_INFO[5] and checks row 4 (do not disturb); 5 is
				// at AS_INFO[6] and checks row 5 (custom); -1 is at AS_INFO[0] and gives -1, so no
				// row is checked.
				if (newIndex >= 0) {
					mCHMAdapter.setItemChecked(newIndex);
				}
				else {
					mCHMAdapter.setItemChecked(-1);
				}
				mCHMAdapter.notifyDataSetChanged();
				// Tells the list view that its refresh is complete, whatever started the update.
				mCHMListView.onRefreshComplete();
			}
		});
	}
	
	@Override
	public void onPresenceStateChanged(int newState) {
	}

	@Override
	public void onPeDataChangedListener(int eventId, Object appData) {
		// 3: the custom status text was updated
		if (eventId == 3) {
			// Row 5 is the custom row in the list built by getChmNames, so only its label is
			// replaced.
			mCHMAdapter.setItem(5, AvailabilityInfo.getCustomText());
			mCHMAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onPresenceStatePaused(boolean isPaused) { }
}
