/*
 * Shows the presence notifications held by the presence UI engine as a list and lets the user
 * accept them one at a time or all at once. onCreate registers the activity as an engine observer
 * and fetches the list. Whenever the engine reports a change of type 1, the list is fetched again
 * and a new adapter is set. Tapping a row stores its position in a shared field, which
 * onCreateDialog reads to pick the entry that the confirmation dialog acts on. The observer is
 * removed in onDestroy, and any presence pause callback closes the screen.
 */
package com.belneza.RADialer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belneza.RADialer.dialog.DialogManager;
import com.belneza.RADialer.jni.ax.AxLog;
import com.belneza.RADialer.jni.peEngine.PeApiAckData;

import java.util.concurrent.CopyOnWriteArrayList;

public class PresenceNotificationsActivity extends RADListActivity
implements PresenceUIEngine.PeUIEngineListener {

    private static final int MENU_ITEM_ACKNOWLEDGE_ALL = 0;
    private static final int MENU_ITEM_ACKNOWLEDGE_AND_ADD_ALL = 1;
    private final int DIALOG_CONFIRM_ACTION = 1;
    private PresenceUIEngine uiEngine;
    /**
     * Holds whatever list the engine returned on the last refresh and is replaced on each refresh;
     * the adapter reads this field, not its constructor argument.
     */
    private CopyOnWriteArrayList<PeApiAckData> peApiAckDataList;
    /**
     * Position of the last tapped row, or -1 when none is pending; set on a tap, read when the
     * dialog is built, and reset to -1 by either dialog button.
     */
    int penotification_list_item_clicked = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CrashHandler.Install();
        super.onCreate(savedInstanceState);

        setContentView(R.layout.penotification_list);
        uiEngine = RegisterService.getService().getUIEngine().getPeUIEngine();
        uiEngine.addUIEngineObserver(this);
        refreshPeApiAckDataListView();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Runs on every return to the foreground, not only after onCreate.
        uiEngine.cancelNotifications();
    }

    @Override
    protected void  onDestroy()
    {
        super.onDestroy();
        uiEngine.removeUIEngineObserver(this);
    }

    private void refreshPeApiAckDataListView()
    {
        peApiAckDataList = uiEngine.getNotifications();
        PeNotificationViewAdapter adapter = new PeNotificationViewAdapter(this, peApiAckDataList);
        // A new adapter is set on every refresh instead of notifying the old one, so the view
        // redraws from the list that was just fetched.
        setListAdapter(adapter);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        penotification_list_item_clicked = position;
        // Removing the dialog first makes onCreateDialog run again, so the message and the buttons
        // use the row just tapped and not a dialog cached for an earlier row.
        removeDialog(DIALOG_CONFIRM_ACTION);
        showDialog(DIALOG_CONFIRM_ACTION);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args)
    {
        Dialog dialog = null;

        // An empty entry is used when no row is recorded, so the dialog can still be built without
        // indexing the list with -1.
        PeApiAckData peApiAckData = new PeApiAckData();
        if(penotification_list_item_clicked != -1){
            peApiAckData = (PeApiAckData) peApiAckDataList.get(penotification_list_item_clicked);
        }
        // A final copy lets the button listeners below capture the chosen entry.
        final PeApiAckData selectedAckData = peApiAckData;

        switch (id) {
            case DIALOG_CONFIRM_ACTION:
                dialog = new AlertDialog.Builder(this).setTitle(R.string.penotification_label)
                .setIcon(R.drawable.alert_dialog_icon)
                .setMessage(peApiAckData.getDisplayName() + " " + getString(R.string.penotification_add_to))
                .setPositiveButton(R.string.alert_dialog_penotification_acknowledge, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                       // The row is taken when the dialog is built, so the button acts on the
                       // buddy named in the message. -1 is the same value the acknowledge-all
                       // menu item passes.
                       uiEngine.acceptBuddyAdd(selectedAckData, -1);
                       penotification_list_item_clicked = -1;

                    }
                })
                .setNegativeButton(R.string.alert_dialog_penotification_add, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // 2 is the same value the acknowledge-and-add-all menu item passes, so
                        // this button is the single-row form of that item.
                        uiEngine.acceptBuddyAdd(selectedAckData, 2);
                        penotification_list_item_clicked = -1;

                    }
                })
                .create();
                DialogManager.getInstance().addDialog(dialog);
                break;
        }

        // Any id other than DIALOG_CONFIRM_ACTION yields null.
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_ITEM_ACKNOWLEDGE_ALL, 0, R.string.penotification_acknowledge_all_menu)
        .setIcon(android.R.drawable.ic_menu_add);
        menu.add(0, MENU_ITEM_ACKNOWLEDGE_AND_ADD_ALL, 1, R.string.penotification_acknowledge_and_add_all_menu)
        .setIcon(android.R.drawable.ic_menu_add);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
    	// Runs each time the menu is shown, so both items are disabled while the list is empty and
    	// enabled again once entries arrive.
    	boolean isEnabled = peApiAckDataList.size() > 0;
        menu.findItem(MENU_ITEM_ACKNOWLEDGE_ALL).setEnabled(isEnabled);
        menu.findItem(MENU_ITEM_ACKNOWLEDGE_AND_ADD_ALL).setEnabled(isEnabled);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case MENU_ITEM_ACKNOWLEDGE_ALL:
                uiEngine.acceptBuddyAddAll(-1);
                break;
            case MENU_ITEM_ACKNOWLEDGE_AND_ADD_ALL:
                uiEngine.acceptBuddyAddAll(2);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    public void onPeDataChangedListener(int type, Object ob) {
        // Change types other than 1 are ignored and leave the list as it is.
        if(type == 1) {
            refreshPeApiAckDataListView();
        }
    }
    
    public void onPresenceStateChanged(int state) {
        // Do nothing
    }
    
    public void onPresenceStatePaused(boolean pause) {
        AxLog.i(11, "PresenceNotificationsActivity.onPresenceStatePaused(): pause=%s\n", pause? "true" : "false");
        // The screen closes on every pause callback, whether pause is true or false.
        finish();
    }

    public class PeNotificationViewAdapter extends BaseAdapter{


        /**
         * The arguments are not stored; every method reads the activity's current
         * peApiAckDataList, so a replaced list is picked up without a new adapter.
         */
        public PeNotificationViewAdapter(Context context, CopyOnWriteArrayList<PeApiAckData> data){

        }

        @Override
        public int getCount() {
            return peApiAckDataList.size();
        }

        @Override
        public Object getItem(int position) {
            // Positions outside the list return null instead of throwing.
            if(position >= 0 && position < peApiAckDataList.size()){
                return peApiAckDataList.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so row clicks are handled by position only.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView tvNotification;
            // The TextView is kept as the row's tag when the row is first inflated, so recycled
            // rows skip findViewById.
            if (convertView == null) {
                final LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.penotification_list_item, parent, false);
                tvNotification = (TextView) convertView.findViewById(R.id.tv_notification);
                convertView.setTag(tvNotification);
            }else{
                tvNotification = (TextView) convertView.getTag();
            }

            PeApiAckData peApiAckData = peApiAckDataList.get(position);

            tvNotification.setText(peApiAckData.getDisplayName());
            return convertView;
        }

    }

}
