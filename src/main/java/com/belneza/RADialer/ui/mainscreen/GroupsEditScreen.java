/*
 * Presence groups are shown here in an editable list, where the user can rename rows in place, add
 * blank rows for new groups, and check existing rows for deletion. Groups come from the presence
 * UI engine and sit in uiPeGroupList: the first countGroupCurrent entries are existing groups, and
 * any after them are new rows. When a row's text field loses focus, its name is checked and stored
 * as a pending rename keyed by group id. Pressing the header back button runs
 * insertAndUpdateGroup, which adds new groups directly and sends renames through a background
 * request whose finish() leaves the screen. refreshView rebuilds the list each time the page is
 * selected and keeps only the checked ids and renames whose groups still exist.
 */
package com.belneza.RADialer.ui.mainscreen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.belneza.RADialer.PresenceUIEngine;
import com.belneza.RADialer.R;
import com.belneza.RADialer.RADialer;
import com.belneza.RADialer.RAMPRequestTask;
import com.belneza.RADialer.RAMRRequest;
import com.belneza.RADialer.RegisterService;
import com.belneza.RADialer.dialog.DialogManager;
import com.belneza.RADialer.jni.ax.AxLog;
import com.belneza.RADialer.jni.ax.AxUtils;
import com.belneza.RADialer.jni.configmgr.configMgr;
import com.belneza.RADialer.ui.PeUIGroup;
import com.belneza.RADialer.ui.slidingmenu.framework.ActionBar;
import com.belneza.RADialer.ui.slidingmenu.framework.RADialerMainScreenAbstract;
import com.belneza.RADialer.ui.slidingmenu.framework.SlidingBaseActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executor;

public class GroupsEditScreen extends RADialerMainScreenAbstract implements
		View.OnClickListener, PresenceUIEngine.PeUIEngineListener {

	/**
	 * Backing list of the adapter; positions below countGroupCurrent hold engine groups and later
	 * positions hold rows appended by the add button.
	 */
	private List<PeUIGroup> uiPeGroupList;
	private PresenceUIEngine mUIEngine = null;
	private ImageView mAddGroup;
	private ImageView mDeleteGroup;
	private ListView mGroupsLv;
	private InputMethodManager mIMethodManager;
	private EditText mCurrentET;
	/**
	 * Engine group count at the last refresh, used as the boundary between existing and new rows
	 * in getView and insertAndUpdateGroup.
	 */
	private int countGroupCurrent = 0;

	/**
	 * Rows created by the add button; refreshView appends them again while isAddButtonClick is
	 * set, so a refresh does not drop them.
	 */
	private List<PeUIGroup> uiPeGroupListNew = new ArrayList<PeUIGroup>();
	private boolean mIsCurrentETFocused;
	/**
	 * Ids of rows checked for deletion; the deletion callback and refreshView remove ids whose
	 * groups are gone.
	 */
	private HashSet<Integer> mCheckedGroupIds = new HashSet<Integer>();
	/**
	 * Set by the header back button so one press schedules only one save; name-error dialog
	 * buttons and the delete dialog's cancel clear it, and the delete confirmation reads it to
	 * decide whether to leave.
	 */
	private boolean isBackAction = false;
	/**
	 * True while a name-error dialog is up; the delayed save on back is skipped while it is set.
	 */
	private boolean isDuplicate = false;
	private boolean isAddButtonClick = false;
	/**
	 * Pending renames as group id to new name; while it is not empty refreshView disables the add
	 * button.
	 */
	private SparseArray<String> mModifiedGroups = new SparseArray<String>();
	private Handler mHandler = new Handler();
	/**
	 * Set by UpdateGroupRequest.finish() when the screen cannot be left yet; the delayed runnable
	 * in onPageSelected consumes it.
	 */
	boolean mWaitingBackToPreviousScreen = false;
	private boolean notAllowBlankShowing = false;
	private TextView mSelectedCountTextView;

	/**
	 * Kept so that a new focus gain can cancel the refocus runnable still pending from an earlier
	 * one.
	 */
	private Runnable mFocusAgainToTextbox;
	/**
	 * CLOSED_BY_SYSTEM marks a delete dialog that was dismissed without a button press;
	 * checkShowDialog reopens it.
	 */
	private static int DIALOG_STATE_CLOSED_BY_SYSTEM = 1,
			DIALOG_STATE_CLOSED_BY_USER = 2, DIALOG_STATE_SHOWING = 3;
	private int mDeleteDialogState;

	/**
	 * setRetainInstance(true) keeps this fragment instance across activity re-creation, so the
	 * checked ids, pending renames and dialog state fields remain.
	 */
	public GroupsEditScreen(int titleID, SlidingBaseActivity context) {
		super(GroupsEditScreen.class, titleID, context);
		setRetainInstance(true);

	}

	public List<PeUIGroup> getUIPeGroupList() {
		return uiPeGroupList;
	}

	@Override
	public void onCreate(Bundle saved) {
		super.onCreate(saved);
		mIMethodManager = (InputMethodManager) mContext
				.getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	@Override
	protected View onCreateContentView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.groups_edit_screen, container,
				false);
		mGroupsLv = (ListView) mRootView.findViewById(R.id.list_groups);
		mGroupsLv.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// A touch scroll moves focus to the list, which makes the row being edited lose
				// focus and commit its text through its focus listener.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
					mGroupsLv.requestFocus();
					mContext.hideKeyBoard();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		// Registering as an observer lets onPeDataChangedListener receive group deletions made
		// through deleteGroupsAndBuddiesOfGroups.
		mUIEngine = RegisterService.getService().getUIEngine().getPeUIEngine();
		mUIEngine.addUIEngineObserver(this);
		mAddGroup = (ImageView) mRootView.findViewById(R.id.img_add_group);
		mAddGroup.setOnClickListener(this);
		mDeleteGroup = (ImageView) mRootView.findViewById(R.id.img_delete_group);
		mDeleteGroup.setOnClickListener(this);

		return mRootView;
	}

	@Override
	public void loadHeader() {
		super.createHeader(R.layout.edit_groups_screen_header);
	}

	@Override
	public void setContentMenu() {
		AxUtils.axLog(4, 11, "GroupEditScreen::setContentMenu()");
		mActionBar.setMenuButtonCallBack(R.id.img_previous,
				new ActionBar.MenuCallBack() {
					@Override
					public void doAction() {
						if (!isBackAction) {
							isBackAction = true;
							// Taking focus off the edited row here triggers
							// checkDuplicateAndSetText for it before the delayed save runs.
							mGroupsLv.requestFocus();
							Handler mHandler = new Handler();
							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									// The 500 ms delay lets the list's focus request reach the row
									// being edited, so its focus-loss handler commits the typed
									// name before saving. When a name-error dialog has set
									// isDuplicate, the screen stays so the dialog can be answered;
									// otherwise it
									// is left only if insertAndUpdateGroup returns true. A false
									// return means a rename request is running, and its finish()
									// leaves the screen instead.
									if (!isDuplicate && insertAndUpdateGroup()) {
										backToPreviousScreen();
									}
								}
							}, 500);

						}
					}
				});
		this.mActionBar.setTitle(R.id.tv_primary_title);
		// setTitle writes the selected count into this view and does nothing while it is still
		// null.
		mSelectedCountTextView = (TextView) this.mActionBar.getView()
				.findViewById(R.id.selected_count);
	}

	@Override
	public void onResume() {
		AxUtils.axLog(4, 11, "GroupEditScreen::onResume()");
		super.onResume();
	}

	/**
	 * Reloads the groups, installs a new adapter, then walks every row to keep only the checked
	 * ids and renames of groups that are still listed. Renamed names are applied again to the
	 * freshly loaded objects. For example, if the checked set is {3, 7} and the engine now returns
	 * only group 3, the set becomes {3} and row 3 is checked.
	 */
	private void refreshView() {
		uiPeGroupList = mUIEngine.getGroupsExcept(true,
				configMgr.isServerCosmo(), false);
		countGroupCurrent = uiPeGroupList.size();
		if (isAddButtonClick) {
			for (PeUIGroup groupNew : uiPeGroupListNew)
				uiPeGroupList.add(groupNew);
		}
		mGroupsLv.setAdapter(new GroupsAdapter());

		HashSet<Integer> newChecked = new HashSet<Integer>();
		SparseArray<String> newModified = new SparseArray<String>();
		for (int i = 0, size = mGroupsLv.getCount(); i < size; i++) {
			PeUIGroup group = (PeUIGroup) mGroupsLv.getItemAtPosition(i);
			if (group == null) {
				continue;
			}
			if (mCheckedGroupIds.contains(group.getGroupID())) {
				newChecked.add(group.getGroupID());
				mGroupsLv.setItemChecked(i, true);
			}
			if (mModifiedGroups.indexOfKey(group.getGroupID()) >= 0) {
				String groupName = mModifiedGroups.get(group.getGroupID());
				newModified.put(group.getGroupID(), groupName);
				group.setDisplayName(groupName);
			}
		}
		mCheckedGroupIds = newChecked;
		mModifiedGroups = newModified;

		// Deleting is disabled while new rows are being added, and adding is disabled while any
		// rename is pending.
		mDeleteGroup.setEnabled(isAddButtonClick ? false : true);
		mAddGroup.setEnabled(mModifiedGroups.size() == 0);

		setTitle();
	}

	@Override
	public void onDestroy() {
		AxUtils.axLog(4, 11, "GroupEditScreen::onDestroy()");
		super.onDestroy();
	}

	/**
	 * Opens only when at least one row is checked and no delete dialog is already showing.
	 */
	private final void showDeleteDialDialog() {
		if (mCheckedGroupIds.size() >= 1
				&& mDeleteDialogState != DIALOG_STATE_SHOWING) {
			AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
			b.setTitle(R.string.delete_group_label)
					.setMessage(R.string.delete_group_message)
					.setNegativeButton(R.string.alert_dialog_cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									isBackAction = false;
									mDeleteDialogState = DIALOG_STATE_CLOSED_BY_USER;
								}
							})
					.setPositiveButton(R.string.alert_dialog_delete,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									deleteGroupsAndBuddiesOfGroups();
									// The back path can reach this dialog after a save attempt, so
									// confirming leaves the screen instead of refreshing it.
									if (isBackAction) {
										backToPreviousScreen();
									} else {
										refreshView();
									}
									mDeleteDialogState = DIALOG_STATE_CLOSED_BY_USER;
								}
							}).setOnDismissListener(new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {
							// Button handlers run before the dismiss, so a state other than
							// CLOSED_BY_USER here means the dialog was closed without a button
							// press.
							if (mDeleteDialogState != DIALOG_STATE_CLOSED_BY_USER) {
								mDeleteDialogState = DIALOG_STATE_CLOSED_BY_SYSTEM;
							}
						}
					});

			Dialog deleteGroupDialog = b.create();
			deleteGroupDialog.setCanceledOnTouchOutside(false);
			DialogManager.getInstance().addDialog(deleteGroupDialog);
			deleteGroupDialog.show();
			mDeleteDialogState = DIALOG_STATE_SHOWING;
		}
	}

	/**
	 * Returns true if any row's trimmed name is empty, including a new row that has not been
	 * filled in.
	 */
	private boolean hasBlankEditText() {
		boolean result = false;
		int size = uiPeGroupList.size();
		for (int i = 0; i < size; i++) {
			String nameI = uiPeGroupList.get(i).getDisplayName().trim();
			if (nameI.length() == 0) {
				result = true;
				break;
			}
		}
		return result;

	}

	/**
	 * Compares orgName exactly (case-sensitive) with the trimmed name of every other row. For
	 * example, with rows "Work" and "Home", renaming position 1 to "Work" returns true.
	 */
	private boolean isDuplicateGroupName(int position, String orgName) {
		int size = uiPeGroupList.size();
		for (int i = 0; i < size; i++) {
			if (i != position) {
				String nameI = uiPeGroupList.get(i).getDisplayName().trim();
				if (nameI.compareTo(orgName) == 0) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * notAllowBlankShowing prevents stacking a second copy. isDuplicate is set so the pending back
	 * save is skipped, and OK or cancel resets both flags so the user can press back again.
	 */
	private final void showNotAllowBlankName() {
		if (!notAllowBlankShowing) {
			notAllowBlankShowing = true;
			AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
			b.setTitle(
					mContext.getString(R.string.alert_dialog_presence_error))
					.setMessage(
							mContext.getString(R.string.group_name_is_empty))
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									isDuplicate = false;
									isBackAction = false;
									notAllowBlankShowing = false;
								}
							});

			Dialog notAllowGroupNameDialog = b.create();
			DialogManager.getInstance().addDialog(notAllowGroupNameDialog);
			notAllowGroupNameDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							isDuplicate = false;
							isBackAction = false;
							notAllowBlankShowing = false;
						}
					});

			isDuplicate = true;
			notAllowGroupNameDialog.show();
		}
	}

	/**
	 * Unlike the blank-name dialog, this one has no guard, so each call shows a new dialog.
	 */
	private final void showDuplicateGroupDialog(String orgName) {
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		b.setTitle(mContext.getString(R.string.alert_dialog_presence_error))
				.setMessage(
						String.format(
								mContext.getString(R.string.group_name_existed),
								orgName))
				.setPositiveButton(R.string.alert_dialog_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								isDuplicate = false;
								isBackAction = false;
							}
						});

		Dialog duplicateGroupDialog = b.create();
		DialogManager.getInstance().addDialog(duplicateGroupDialog);
		duplicateGroupDialog
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						isDuplicate = false;
						isBackAction = false;
					}
				});

		isDuplicate = true;
		duplicateGroupDialog.show();
	}

	/**
	 * Removes the deleted group from the list, uncheck it and shrink the existing-row count so the
	 * boundary for new rows stays aligned.
	 */
	@Override
	public void onPeDataChangedListener(int type, Object data) {
		// 8: a group was deleted
		if (type == 8) {
			PeUIGroup group = (PeUIGroup) data;
			for (PeUIGroup uiPeGroup : uiPeGroupList) {
				if (uiPeGroup.getGroupID() == group.getGroupID()) {
					uiPeGroupList.remove(uiPeGroup);
					countGroupCurrent--;

					mCheckedGroupIds.remove(uiPeGroup.getGroupID());
					setTitle();

					mGroupsLv.setAdapter(new GroupsAdapter());
					// Breaking right after remove stops the for-each loop from advancing over a
					// list that was just modified, which would throw
					// ConcurrentModificationException.
					break;
				}
			}
		}
	}

	@Override
	public void onPresenceStateChanged(int state) {
	}

	@Override
	public void onPageSelected() {
		super.onPageSelected();
		// When the user is logged out or the engine is paused, the screen leaves; if going back
		// fails, the main view is opened instead.
		if (mUIEngine.isLoggedIn() == false || mUIEngine.isPausePeUIEngine()) {
			if (!backToPreviousScreen()) {
				mContext.openMainView(6);
			}
		}
		refreshView();
		// After 500 ms this reopens a delete dialog that the system closed, shows the progress
		// dialog again for an update that is still running, and performs a back navigation that
		// finish() deferred.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				checkShowDialog();
				if (mWaitingBackToPreviousScreen) {
					mWaitingBackToPreviousScreen = false;
					backToPreviousScreen();
				}
			}
		}, 500);
	}

	@Override
	public void onPageDeselected() {
		super.onPageDeselected();

		// Hides the keyboard for the last edited field, then moves focus to the list so that row
		// commits its text.
		if (mCurrentET != null) {
			mContext.displaySoftKeyBoard(mIMethodManager, mCurrentET, false);
		}

		mGroupsLv.requestFocus();
	}

	@Override
	public void onPresenceStatePaused(boolean paused) {
		// Go back to the previous screen
		AxUtils.axLog(4, 11,
				"PresenceGroupsDeleteActivity: onPresenceStatePaused: "
						+ paused + "\n");
		// Leaves the screen for either value of paused.
		backToPreviousScreen();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.img_delete_group: {
			showDeleteDialDialog();
			break;
		}
		case R.id.img_add_group: {
			// After 150 ms a blank group row is appended, both buttons are disabled and the last
			// row is selected. After another 250 ms the row's view is looked up by its position
			// minus the first visible position, then focused with the keyboard shown. If the row
			// is not laid out yet, v is null and nothing is focused.
			isAddButtonClick = true;
			Handler mHandler = new Handler();
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mAddGroup.setEnabled(false);
					mDeleteGroup.setEnabled(false);

					final PeUIGroup peUIGroup = new PeUIGroup();
					peUIGroup.setDisplayName("");

					uiPeGroupList.add(peUIGroup);
					uiPeGroupListNew.add(peUIGroup);
					((GroupsAdapter) mGroupsLv.getAdapter())
							.notifyDataSetChanged();

					final int position = (mGroupsLv.getCount() - 1);
					mGroupsLv.setSelection(position);
					// Wait for the new row to be laid out before focusing it
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							final int firstPosition = mGroupsLv
									.getFirstVisiblePosition();
							View v = mGroupsLv.getChildAt(position
									- firstPosition);

							if (v != null) {
								GroupsListItem holder = (GroupsListItem) v
										.getTag();
								holder.tvDisplayName.requestFocus();
								mContext.displaySoftKeyBoard(mIMethodManager,
										holder.tvDisplayName, true);
							}
						}
					}, 250);
				}
			}, 150);
			break;
		}
		default: {
			break;
		}
		}
	}

	/**
	 * For each checked row, the group's buddies are deleted through the engine before the group
	 * itself. The checked set is not cleared here.
	 */
	private void deleteGroupsAndBuddiesOfGroups() {
		PeUIGroup group;

		for (int i = 0; i < uiPeGroupList.size(); i++) {
			group = uiPeGroupList.get(i);
			if (mCheckedGroupIds.contains(group.getGroupID())) {
				mUIEngine.deleteAllBuddiesOfGroup(group);
				mUIEngine.deleteGroup(group);
			}
		}
		setTitle();
	}

	/**
	 * Returns true when the caller may leave now and false when a rename request was started.
	 * Reserved names (the monitor list and, on a Cosmo server, the favorite names) are compared in
	 * lowercase first. On a match a toast is shown and true is returned before anything is added
	 * or renamed.
	 */
	private boolean insertAndUpdateGroup() {
		boolean result = true;
		List<String> blackList = new ArrayList<String>();
		blackList.add(mContext.getString(R.string.monitor_list).toLowerCase());
		if (configMgr.isServerCosmo()) {
			blackList.add(mContext.getString(R.string.group_favorite)
					.toLowerCase());
			blackList.add(mContext.getString(R.string.group_favorites)
					.toLowerCase());
		}
		int size = uiPeGroupList.size();
		for (int i = 0; i < size; i++) {
			String groupName = uiPeGroupList.get(i).getDisplayName();

			if (blackList.contains(groupName.toLowerCase())) {
				String msg = String.format(
						mContext.getString(R.string.group_name_is_in_black_list),
						groupName);
				Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
				return true;
			}
		}

		AxUtils.axLog(7, 7,
				"GroupEditScreen.insertAndUpdateGroup(): countGroupCurrent= "
						+ countGroupCurrent + ", sizeMap = "
						+ mCheckedGroupIds.size() + ", sizeGroupList = " + size);
		ArrayList<PeUIGroup> modifiedGroups = new ArrayList<PeUIGroup>();
		// Rows with a non-empty name at or beyond countGroupCurrent are added as new groups, and
		// earlier rows with a pending rename are collected. For example, with countGroupCurrent 3
		// and rows 3 = "A" and 4 = "", only "A" is added.
		for (int i = 0; i < size; i++) {
			PeUIGroup group = uiPeGroupList.get(i);
			String groupName = group.getDisplayName();
			if (!TextUtils.isEmpty(groupName)) {
				// new group
				if (i >= countGroupCurrent) {
					mUIEngine.addGroup(groupName, new ArrayList<>());
				}
				// updated group
				else if (mModifiedGroups.indexOfKey(group.getGroupID()) >= 0) {
					modifiedGroups.add(group);
				}
			}
		}

		// Pending renames are cleared once collected, so a later save does not send them again.
		mModifiedGroups.clear();

		if (modifiedGroups.size() > 0) {
			UpdateGroupRequest updategroupRequest = new UpdateGroupRequest(
					11, modifiedGroups);
			// The task is stored on RADialer so checkShowDialog can find it and show its progress
			// dialog again after the page is reselected.
			RADialer.mUpdateGroupTask = new RAMPRequestTask(this);
			RADialer.mUpdateGroupTask.setRequest(updategroupRequest);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				RAMPRequestTask updateGroupTask = RADialer.mUpdateGroupTask;
				Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
				RAMRRequest[] requests = { updategroupRequest };
				// An AsyncTask is started through the instrumentation wrapper and any other task
				// directly; from Honeycomb on, the thread pool executor is used.
				if (!(updateGroupTask instanceof AsyncTask)) {
					updateGroupTask.executeOnExecutor(executor, requests);
				} else {
					AsyncTaskInstrumentation.executeOnExecutor(
							(AsyncTask) updateGroupTask, executor, requests);
				}
			} else {
				RAMPRequestTask updateGroupTask = RADialer.mUpdateGroupTask;
				RAMRRequest[] requests = { updategroupRequest };
				if (!(updateGroupTask instanceof AsyncTask)) {
					updateGroupTask.execute(requests);
				} else {
					AsyncTaskInstrumentation.execute(
							(AsyncTask) updateGroupTask, requests);
				}
			}
			// false tells the back handler not to leave, because UpdateGroupRequest.finish() does
			// that once the renames are sent.
			result = false;

		}
		return result;
	}

	public class GroupsAdapter extends BaseAdapter {
		private GroupsAdapter() {
		}

		/**
		 * Runs when a row's field loses focus. A changed name that duplicates another row is
		 * reverted to the stored name and reported in a dialog. Any other change, including an
		 * empty one, is stored as a pending rename and disables the add button. For example, with
		 * rows "Work" and "Home", typing " Work " into row 1 trims to "Work", so row 1 reverts to
		 * "Home".
		 */
		private void checkDuplicateAndSetText(final GroupsListItem holder) {
			// prevent blank space
			String orgName = holder.tvDisplayName.getText().toString().trim()
					.replaceAll(" +$", "");
			String groupName = uiPeGroupList.get(holder.position)
					.getDisplayName();
			if (!orgName.equals(groupName)) {
				if (orgName.length() > 0
						&& isDuplicateGroupName(holder.position, orgName)) {
					holder.tvDisplayName.setText(uiPeGroupList
							.get(holder.position).getDisplayName());
					mContext.hideKeyBoard();
					showDuplicateGroupDialog(orgName);
				} else {
					// update text
					mModifiedGroups.put(
							uiPeGroupList.get(holder.position).getGroupID(),
							orgName);
					uiPeGroupList.get(holder.position).setDisplayName(orgName);
					mAddGroup.setEnabled(false);
				}

				// During a back action with no error dialog open, any blank row blocks leaving by
				// showing the blank-name dialog.
				if (isBackAction && !isDuplicate && hasBlankEditText()) {
					showNotAllowBlankName();
				}
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PeUIGroup uiPeGroup = uiPeGroupList.get(position);
			GroupsListItem holderView;
			// Listeners are attached only when a row view is first inflated; they read the holder
			// from tags, so they see whatever position the recycled view is bound to now.
			if (convertView == null) {
				LayoutInflater li = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = li.inflate(R.layout.groups_edit_list_item, null);
				holderView = new GroupsListItem();
				holderView.tvDisplayName = (EditText) convertView
						.findViewById(R.id.tv_display_name_group);
				holderView.tvDisplayName.setInputType(InputType.TYPE_CLASS_TEXT);
				holderView.tvDisplayName
						.setOnFocusChangeListener(new View.OnFocusChangeListener() {

							@Override
							public void onFocusChange(View v, boolean hasFocus) {
								View parent = (View) v.getParent();
								GroupsListItem holder = (GroupsListItem) parent
										.getTag();
								mCurrentET = holder.tvDisplayName;
								mIsCurrentETFocused = hasFocus;
								// Gaining focus selects the row and puts the cursor at the end. A
								// refocus is scheduled after 250 ms; it runs only if the field has
								// lost focus by then, the list is not empty and this page is still
								// current.
								if (hasFocus == false) {
									checkDuplicateAndSetText(holder);
								} else {
									mGroupsLv.setSelection(holder.position);
									mCurrentET.setSelection(mCurrentET
											.getText().length());

									if (mFocusAgainToTextbox != null) {
										mHandler.removeCallbacks(mFocusAgainToTextbox);
									}
									mFocusAgainToTextbox = new Runnable() {
										@Override
										public void run() {
											if (getActivity() != null
													&& !(countGroupCurrent + uiPeGroupListNew
															.size() == 0)
													&& !mIsCurrentETFocused
													&& RADialer.viewManager
															.getCurrentPageTag() == "PresenceGroupsEdit") {
												mCurrentET.requestFocus();
											}
										}
									};
									mHandler.postDelayed(mFocusAgainToTextbox,
											250);
								}
							}
						});

				holderView.cbAddNewIcon = (RadioButton) convertView
						.findViewById(R.id.cb_add_new_icon);
				holderView.cbChooseGroup = (CheckBox) convertView
						.findViewById(R.id.cb_choose_group);
				holderView.cbChooseGroup.setTag(holderView);
				holderView.cbChooseGroup
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								GroupsListItem holderView = (GroupsListItem) v
										.getTag();

								PeUIGroup peGroup = uiPeGroupList
										.get(holderView.position);
								if (holderView.cbChooseGroup.isChecked()) {
									mCheckedGroupIds.add(peGroup.getGroupID());
								} else {
									mCheckedGroupIds.remove(peGroup
											.getGroupID());
								}
								setTitle();
							}
						});
				convertView.setTag(holderView);
			} else {
				holderView = (GroupsListItem) convertView.getTag();
			}

			// New rows show the add icon and no checkbox; existing rows show the checkbox.
			holderView.cbAddNewIcon
					.setVisibility(position < countGroupCurrent ? View.GONE
							: View.VISIBLE);
			holderView.cbChooseGroup
					.setVisibility(position < countGroupCurrent ? View.VISIBLE
							: View.GONE);
			holderView.cbChooseGroup.setChecked(mCheckedGroupIds
					.contains(uiPeGroup.getGroupID()));

			// Text is overwritten only when the field is empty or the view was last bound to
			// another position, so uncommitted typing survives a rebind of the same row.
			String name = holderView.tvDisplayName.getText().toString().trim();
			if (name.isEmpty() || position != holderView.position) {
				holderView.tvDisplayName.setText(uiPeGroup.getDisplayName());
			}
			// Disable current group to be edited in Add group
			boolean isDisableGroup = isAddButtonClick
					&& (position < countGroupCurrent);
			holderView.tvDisplayName.setEnabled(!isDisableGroup);
			holderView.cbChooseGroup.setEnabled(!isDisableGroup);

			// Position is stored last so the check above compares against the previous binding.
			holderView.position = position;

			return convertView;
		}

		@Override
		public int getCount() {
			return uiPeGroupList == null ? 0 : uiPeGroupList.size();
		}

		@Override
		public Object getItem(int position) {
			if (uiPeGroupList != null && position >= 0
					&& position < uiPeGroupList.size()) {
				return uiPeGroupList.get(position);
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
	}

	/**
	 * Row holder, set as the tag of the row view and of its checkbox; position is updated on every
	 * bind.
	 */
	private class GroupsListItem {
		EditText tvDisplayName;
		RadioButton cbAddNewIcon;
		CheckBox cbChooseGroup;
		int position;
	}

	@Override
	public void onScreenSlidingCompleted() {

	}

	/**
	 * Carries the renamed groups and a progress dialog that is built when the request is
	 * constructed in insertAndUpdateGroup.
	 */
	public class UpdateGroupRequest extends RAMRRequest {
		ArrayList<PeUIGroup> updateGroups;

		public UpdateGroupRequest(int requestType, ArrayList<PeUIGroup> groups) {
			this.requestType = requestType;
			updateGroups = groups;
			createDialog();
		}

		ProgressDialog progressDialog;

		private void createDialog() {
			progressDialog = new ProgressDialog(mContext);
			progressDialog
					.setTitle(R.string.update_group_progress_title);
			progressDialog
					.setMessage(getString(R.string.alert_dialog_please_wait));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setCancelable(false);
		}

		/**
		 * Shows the dialog only if it is not already showing, so checkShowDialog can call this
		 * again for a running task.
		 */
		public void prepare() {
			if (!progressDialog.isShowing()) {
				DialogManager.getInstance().addDialog(progressDialog);
				progressDialog.show();
			}
		}

		/**
		 * Sends one modifyGroup call per group with a 500 ms pause between them; an interrupt only
		 * cuts a pause short.
		 */
		public void process() {
			for (PeUIGroup group : updateGroups) {
				AxLog.d("GroupEditScreen.insertAndUpdateGroup(): send request to update GroupName="
						+ group.getDisplayName()
						+ " GroupID="
						+ group.getGroupID());
				mUIEngine.modifyGroup(group);
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
			}
		}

		/**
		 * Leaves at once if the app is in the foreground on this page; otherwise
		 * mWaitingBackToPreviousScreen defers it to the next onPageSelected.
		 */
		public void finish() {
			progressDialog.dismiss();
			if (mContext.isInForeground()
					&& RADialer.viewManager.getCurrentPageTag() == "PresenceGroupsEdit")
				backToPreviousScreen();
			else
				mWaitingBackToPreviousScreen = true;
		}
	}

	private void checkShowDialog() {
		if (mDeleteDialogState == DIALOG_STATE_CLOSED_BY_SYSTEM) {
			// Simulating a click reopens the dialog through onClick, and it appears only if rows
			// are still checked.
			mDeleteGroup.performClick();
		}

		// resume create dialog
		if (RADialer.mUpdateGroupTask != null
				&& RADialer.mUpdateGroupTask.isRunning()) {
			((UpdateGroupRequest) RADialer.mUpdateGroupTask.getRequest())
					.prepare();
		}
	}

	/**
	 * With 2 checked rows the view shows " - 2 " followed by the selected label; with none it is
	 * cleared.
	 */
	public void setTitle() {
		if (mSelectedCountTextView != null) {

			int selected = mCheckedGroupIds.size();
			mSelectedCountTextView.setText(
					selected > 0 ? " - " + selected
							+ " " + mContext.getString(R.string.selected) : "");
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key leaves directly and, unlike the header button, runs no save; true is
		// returned for every key code.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backToPreviousScreen();
		}
		return true;
	}
}
