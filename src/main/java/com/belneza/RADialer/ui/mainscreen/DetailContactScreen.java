package com.belneza.RADialer.ui.mainscreen;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog.Calls;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belneza.RADialer.DirectoryDatabase;
import com.belneza.RADialer.PresenceUIEngine;
import com.belneza.RADialer.R;
import com.belneza.RADialer.RADialer;
import com.belneza.RADialer.RegisterService;
import com.belneza.RADialer.contact.ContactItem;
import com.belneza.RADialer.contact.ContactManager;
import com.belneza.RADialer.contact.DataContact;
import com.belneza.RADialer.jni.ax.AxLog;
import com.belneza.RADialer.jni.transmgr.DirectoryUserEntry;
import com.belneza.RADialer.ui.PeUIBuddy;
import com.belneza.RADialer.ui.slidingmenu.framework.ActionBar;
import com.belneza.RADialer.ui.slidingmenu.framework.RADialerMainScreenAbstract;
import com.belneza.RADialer.ui.slidingmenu.framework.ScreenManager;
import com.belneza.RADialer.ui.slidingmenu.framework.SlidingBaseActivity;
import com.belneza.RADialer.util.NewRelicHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The card of a contact, buddy, directory user, call-log entry or meeting attendee, one tab each
 * for its numbers and other contact data, its calls, its chats and its voicemails. Tapping a number
 * or a call calls that number; tapping a chat row opens the chat with that buddy.
 * The arguments hold "typeDetail" (a TYPE_DETAIL_* value), "contactId" (the contact id, the
 * directory user id, the buddy's ui id or the call-log _ID, by type), "contactName" and
 * "contactPhoneNumber" (may be missing or null).
 */
public class DetailContactScreen extends RADialerMainScreenAbstract
        implements View.OnClickListener, AdapterView.OnItemClickListener {

    // The values of the first four are DataContact's DATA_IN_* for the same source.
    public static final int TYPE_DETAIL_CONTACT = 0;
    public static final int TYPE_DETAIL_BUDDY = 1;
    public static final int TYPE_DETAIL_DIRECTORY = 2;
    public static final int TYPE_DETAIL_RECENT = 3;
    public static final int TYPE_DETAIL_CALENDAR_ATTENDEE = 4;

    /** The tab buttons and, at the same index, the tab contents. */
    private static final int[] TAB_IDS = { R.id.tabContact, R.id.tabCall, R.id.tabMessage, R.id.tabVoiceMail };
    private static final int[] CONTENT_IDS = { R.id.list_contact, R.id.list_call, R.id.list_message, R.id.layout_voicemail };
    private static final int TAB_VOICEMAIL = 3;

    private int mCurrentTab;
    private RowAdapter mContactAdapter;
    private RowAdapter mCallAdapter;
    private RowAdapter mImAdapter;
    /** The voicemail tab's list, made when that tab is first shown. */
    private VoiceMailScreen mVoiceMailScreen;
    private String mName;
    /** The contact's numbers; the calls and voicemails shown are those of these numbers. */
    private final ArrayList<String> mNumbers = new ArrayList<String>();

    private DetailContactScreen(int titleResId, SlidingBaseActivity context) {
        super(DetailContactScreen.class, titleResId, context);
        setRetainInstance(true);
    }

    /**
     * The bundle becomes the screen's arguments.
     */
    public static DetailContactScreen initializeDetailContactScreen(Bundle args, int titleResId, SlidingBaseActivity context) {
        DetailContactScreen screen = new DetailContactScreen(titleResId, context);
        screen.setArguments(args);
        return screen;
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.detail_contact_screen, container, false);
        mContactAdapter = setListAdapter(R.id.list_contact);
        mCallAdapter = setListAdapter(R.id.list_call);
        mImAdapter = setListAdapter(R.id.list_message);
        for (int tabId : TAB_IDS) {
            mRootView.findViewById(tabId).setOnClickListener(this);
        }
        // Voicemails come from CAS, like the voicemail section's.
        if (!RADialer.isCasInteractionAllowed()) {
            mRootView.findViewById(R.id.tabVoiceMail).setVisibility(View.GONE);
        }
        // A new view starts on the first tab, the only content its layout shows.
        mCurrentTab = 0;
        mRootView.findViewById(R.id.tabContact).setSelected(true);
        return mRootView;
    }

    private RowAdapter setListAdapter(int listId) {
        RowAdapter adapter = new RowAdapter(mRootView.getContext());
        ListView list = (ListView) mRootView.findViewById(listId);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        return adapter;
    }

    @Override
    public void loadHeader() {
        super.createHeader(R.layout.screen_header_no_right_icon);
    }

    @Override
    public void setContentMenu() {
        // The title is the contact's name, set once the contact is loaded.
        mActionBar.setMenuButtonCallBack(R.id.img_home, new ActionBar.MenuCallBack() {

            @Override
            public void doAction() {
                mContext.switchToPreviousContentView();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        loadContact();
        restartTabCallLog();
    }

    /**
     * The voicemail list lives in the activity's fragment manager and goes with this view.
     */
    @Override
    public void onDestroyView() {
        if ((mVoiceMailScreen != null) && (getFragmentManager() != null)) {
            getFragmentManager().beginTransaction().remove(mVoiceMailScreen).commitAllowingStateLoss();
        }
        mVoiceMailScreen = null;
        super.onDestroyView();
    }

    @Override
    public void onScreenSlidingCompleted() {
    }

    /**
     * Fills the contact and chat tabs and mNumbers. Whatever the type, the device contact found
     * by number or name adds its data, and its buddy the chat row.
     */
    private void loadContact() {
        Bundle args = getArguments();
        int type = args.getInt("typeDetail");
        int id = args.getInt("contactId", -1);
        String number = args.getString("contactPhoneNumber");
        mName = args.getString("contactName");
        Context context = getActivity();
        mNumbers.clear();
        List<Row> contactRows = new ArrayList<Row>();
        List<Row> imRows = new ArrayList<Row>();
        PresenceUIEngine peEngine = PresenceUIEngine.getInstance();
        PeUIBuddy buddy = null;
        Long contactId = null;

        switch (type) {
            case TYPE_DETAIL_CONTACT:
                contactId = Long.valueOf(id);
                break;
            case TYPE_DETAIL_BUDDY:
                buddy = peEngine != null ? peEngine.getPeUIBuddyByUIID(id) : null;
                break;
            case TYPE_DETAIL_DIRECTORY:
                DirectoryUserEntry entry = DirectoryDatabase.getInstance(context).getDirectoryUserEntryById(id);
                if (entry != null) {
                    for (String directoryNumber : new String[] { entry.getDirNum(), entry.getEnterpriseNum(),
                            entry.getCellNum(), entry.getHomeNum() }) {
                        if (!TextUtils.isEmpty(directoryNumber)) {
                            addNumber(contactRows, directoryNumber, entry.getPhoneLabel(context, directoryNumber));
                        }
                    }
                    addRow(contactRows, entry.getEmail(), null);
                    addImRow(imRows, entry.getImAddress(), null, peEngine);
                }
                break;
            case TYPE_DETAIL_RECENT:
                number = getCallLogNumber(context, id);
                break;
        }

        ContactManager contactManager = ContactManager.getInstance();
        ContactItem item = null;
        if (contactManager != null) {
            if ((type != TYPE_DETAIL_CONTACT) && (number != null)) {
                item = contactManager.findContactByNumber(number);
            }
            if ((item == null) && (mName != null)) {
                item = contactManager.findContactByName(mName);
            }
        }
        if (item != null) {
            if (contactId == null) {
                contactId = item.getContactId();
            }
            if (buddy == null && item.isHasBuddy()) {
                buddy = item.getPeUIBuddy();
            }
        }

        if (buddy != null) {
            imRows.add(0, new Row(getString(R.string.detail_contact_chat_with, buddy.getDisplayName()), buddy.getUri(), null, buddy));
        }
        if (contactId != null) {
            addContactData(context, contactId, type, contactRows, imRows, peEngine);
        }
        // The number the caller or the call log gave, unless the contact already has it.
        addNumber(contactRows, number, null);

        mContactAdapter.setRows(contactRows);
        mImAdapter.setRows(imRows);
        if (mActionBar != null) {
            mActionBar.setPrimaryTitle(TextUtils.isEmpty(mName) ? number : mName);
        }
    }

    private void addContactData(Context context, Long contactId, int type, List<Row> contactRows, List<Row> imRows, PresenceUIEngine peEngine) {
        DataContact data = new DataContact(context, String.valueOf(contactId));
        try {
            data.refreshListData(type);
        } catch (RuntimeException e) {
            // DataContact closes a null cursor when the contacts provider gives none.
            AxLog.w("DetailContactScreen.addContactData(): Contact data not read. contactId=%s e=%s\n", contactId, e);
        }
        for (DataContact.CPhoneData phone : data.getListPhoneData()) {
            addNumber(contactRows, phone.sphone, phone.sphonetype);
        }
        for (DataContact.CEmailData email : data.getListEmailData()) {
            addRow(contactRows, email.semail, email.semailtype);
        }
        for (DataContact.COrganizationData organization : data.getListOrganizationData()) {
            addRow(contactRows, organization.scompany, organization.sjob);
        }
        for (DataContact.CPostalData postal : data.getListPostalData()) {
            addRow(contactRows, postal.spostalAddress, postal.spostaltype);
        }
        for (DataContact.CEventData event : data.getListEventData()) {
            addRow(contactRows, event.sevent, event.seventtype);
        }
        for (DataContact.CNoteData note : data.getListNoteData()) {
            addRow(contactRows, note.snote, null);
        }
        for (DataContact.CIMData im : data.getListIMData()) {
            addImRow(imRows, im.sIM, im.sIMtype, peEngine);
        }
    }

    private static void addRow(List<Row> rows, String text, String label) {
        if (!TextUtils.isEmpty(text)) {
            rows.add(new Row(text, label, null, null));
        }
    }

    /**
     * An IM address of a buddy opens the chat with that buddy.
     */
    private static void addImRow(List<Row> rows, String address, String label, PresenceUIEngine peEngine) {
        if (!TextUtils.isEmpty(address)) {
            rows.add(new Row(address, label, null, peEngine != null ? peEngine.findBuddyByUri(address) : null));
        }
    }

    /**
     * Adds the number, once, to mNumbers and as a callable row.
     */
    private void addNumber(List<Row> rows, String number, String label) {
        if (TextUtils.isEmpty(number) || isContactNumber(number)) {
            return;
        }
        mNumbers.add(number);
        rows.add(new Row(number, label, number, null));
    }

    private boolean isContactNumber(String number) {
        for (String contactNumber : mNumbers) {
            if (PhoneNumberUtils.compare(contactNumber, number)) {
                return true;
            }
        }
        return false;
    }

    private static String getCallLogNumber(Context context, long callId) {
        String number = null;
        Cursor c = context.getContentResolver().query(Calls.CONTENT_URI, new String[] { Calls.NUMBER },
                Calls._ID + " = ?", new String[] { String.valueOf(callId) }, null);
        if (c != null) {
            if (c.moveToFirst()) {
                number = c.getString(0);
            }
            c.close();
        }
        return number;
    }

    /**
     * Reloads the call tab from the call log: every call with one of the contact's numbers,
     * newest first.
     */
    public void restartTabCallLog() {
        Context context = getActivity();
        if ((mCallAdapter == null) || (context == null)) {
            return;
        }
        List<Row> rows = new ArrayList<Row>();
        Cursor c = mNumbers.isEmpty() ? null : context.getContentResolver().query(Calls.CONTENT_URI,
                new String[] { Calls.NUMBER, Calls.TYPE, Calls.DATE }, null, null, Calls.DEFAULT_SORT_ORDER);
        if (c != null) {
            while (c.moveToNext()) {
                String number = c.getString(0);
                if ((number != null) && isContactNumber(number)) {
                    String date = DateUtils.formatDateTime(context, c.getLong(2),
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
                    int typeResId = getCallTypeResId(c.getInt(1));
                    rows.add(new Row(number, typeResId != 0 ? getString(typeResId) + "  " + date : date, number, null));
                }
            }
            c.close();
        }
        mCallAdapter.setRows(rows);
    }

    private static int getCallTypeResId(int callType) {
        switch (callType) {
            case Calls.INCOMING_TYPE:
                return R.string.type_incoming;
            case Calls.OUTGOING_TYPE:
                return R.string.type_outgoing;
            case Calls.MISSED_TYPE:
                return R.string.type_missed;
            default:
                return 0;
        }
    }

    /**
     * False while the voicemail tab is showing: that list is reloaded instead, so the new
     * voicemail shows in it and no dialog is needed.
     */
    public boolean checkTabIndex() {
        if ((mCurrentTab == TAB_VOICEMAIL) && (mVoiceMailScreen != null)) {
            mVoiceMailScreen.refreshAction(true);
            return false;
        }
        return true;
    }

    /**
     * A tab button shows its tab.
     */
    @Override
    public void onClick(View view) {
        for (int i = 0; i < TAB_IDS.length; i++) {
            if (view.getId() == TAB_IDS[i]) {
                showTab(i);
            }
        }
    }

    private void showTab(int tab) {
        mCurrentTab = tab;
        for (int i = 0; i < TAB_IDS.length; i++) {
            mRootView.findViewById(TAB_IDS[i]).setSelected(i == tab);
            mRootView.findViewById(CONTENT_IDS[i]).setVisibility(i == tab ? View.VISIBLE : View.GONE);
        }
        if ((tab == TAB_VOICEMAIL) && (mVoiceMailScreen == null)) {
            // VoiceMailScreen keeps only this contact's voicemails: those from its numbers, or else
            // with its name.
            Bundle bundle = new Bundle();
            bundle.putBoolean(VoiceMailScreen.IS_VOICE_MAIL_IN_DETAIL_CONTACT, true);
            bundle.putStringArrayList(AbstractVoicemailScreen.CONTACT_PHONE, new ArrayList<String>(mNumbers));
            bundle.putString(AbstractVoicemailScreen.CONTACT_FULL_NAME, mName);
            mVoiceMailScreen = new VoiceMailScreen(bundle, R.string.voicemail, mContext);
            // Selected before it resumes: it fetches the voicemails when it does.
            mVoiceMailScreen.onPageSelected();
            getFragmentManager().beginTransaction().add(R.id.layout_voicemail, mVoiceMailScreen).commit();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Row row = (Row) parent.getItemAtPosition(position);
        if (row.number != null) {
            RegisterService service = RegisterService.getService();
            if ((service != null) && (service.getUIEngine() != null)) {
                NewRelicHelpers.recordCallAttemptFromDetailContactScreen(row.number);
                service.getUIEngine().makeCall(row.number);
            }
        } else if (row.buddy != null) {
            ScreenManager.getInstance().initChatConversationWithBuddyID(mContext, row.buddy.getUiID(), true, false);
        }
    }

    /**
     * One line of a tab: a value with its label below, and the number it calls or the buddy it
     * chats with, if any.
     */
    private static class Row {
        final String text;
        final String label;
        final String number;
        final PeUIBuddy buddy;

        Row(String text, String label, String number, PeUIBuddy buddy) {
            this.text = text;
            this.label = label;
            this.number = number;
            this.buddy = buddy;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    private static class RowAdapter extends ArrayAdapter<Row> {

        RowAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_2, android.R.id.text1);
        }

        void setRows(List<Row> rows) {
            setNotifyOnChange(false);
            clear();
            addAll(rows);
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            ((TextView) view.findViewById(android.R.id.text2)).setText(getItem(position).label);
            return view;
        }
    }
}
