/*
 * A new-conversation picker. Each text change and each resume rebuilds mRows: first the ticked
 * buddies, in the order they were ticked, then buddies that the search tree from onResume matches
 * against the trimmed text. mAdapter holds only display names, at the same positions as mRows, so
 * a tapped position maps straight back to its buddy. A tap moves a buddy into or out of mPicked.
 * The send icon passes mPicked to openChat, which opens a one-to-one chat, or finds or creates a
 * conference session and opens that.
 */
package com.belneza.RADialer.ui.mainscreen;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.belneza.RADialer.IMDatabase.IMDatabase;
import com.belneza.RADialer.IMDatabase.IMSession;
import com.belneza.RADialer.IMDatabase.Participant;
import com.belneza.RADialer.R;
import com.belneza.RADialer.contact.ContactItem;
import com.belneza.RADialer.contact.ContactManager;
import com.belneza.RADialer.jni.peEngine.PeApiBuddy;
import com.belneza.RADialer.ui.PeUIBuddy;
import com.belneza.RADialer.ui.slidingmenu.framework.ActionBar;
import com.belneza.RADialer.ui.slidingmenu.framework.RADialerMainScreenAbstract;
import com.belneza.RADialer.ui.slidingmenu.framework.ScreenManager;
import com.belneza.RADialer.ui.slidingmenu.framework.SlidingBaseActivity;

import net.sourceforge.suggesttree.SuggestTree;

import java.util.ArrayList;
import java.util.List;

/**
 * New conversation: the user types part of a buddy's name or address, ticks buddies among the
 * suggestions, and the header's send icon opens the chat with the ticked buddies.
 */
public class ParticipantPickerScreen extends RADialerMainScreenAbstract
        implements TextWatcher, AdapterView.OnItemClickListener {

    /**
     * Ticked buddies in tick order. updateRows keeps them as the leading rows, so position i <
     * mPicked.size() means ticked.
     */
    private final List<PeUIBuddy> mPicked = new ArrayList<PeUIBuddy>();
    /** The list's rows: the picked buddies (ticked) first, then the suggestions for the text. */
    private final List<PeUIBuddy> mRows = new ArrayList<PeUIBuddy>();
    /** Buddies by name and address, built in onResume. */
    private SuggestTree<ArrayList<ContactItem>> mSearchTree;
    private EditText mRecipientEdit;
    private ListView mListView;
    /**
     * Holds display names only; position i is the name of mRows.get(i).
     */
    private ArrayAdapter<String> mAdapter;

    public ParticipantPickerScreen(int titleResId, SlidingBaseActivity context) {
        super(ParticipantPickerScreen.class, titleResId, context);
        setRetainInstance(true);
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.participant_picker_view, container, false);
        mRecipientEdit = (EditText) mRootView.findViewById(R.id.recipient_participant_edit);
        // From here on, every text change, including the setText("") in onItemClick, runs
        // updateRows.
        mRecipientEdit.addTextChangedListener(this);
        mAdapter = new ArrayAdapter<String>(inflater.getContext(), android.R.layout.simple_list_item_multiple_choice);
        mListView = (ListView) mRootView.findViewById(android.R.id.list);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        return mRootView;
    }

    @Override
    public void loadHeader() {
        super.createHeader(R.layout.screen_header_one_right_icon);
    }

    @Override
    public void setContentMenu() {
        mActionBar.setMenuButtonCallBack(R.id.img_home, new ActionBar.MenuCallBack() {

            @Override
            public void doAction() {
                mContext.switchToPreviousContentView();
            }
        });
        mActionBar.setTitle(R.id.tv_primary_title);
        mActionBar.setMenuImageViewCallBack(R.id.img_right_icon, android.R.drawable.ic_menu_send,
                new ActionBar.MenuCallBack() {

                    @Override
                    public void doAction() {
                        openChat();
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
        ContactManager contactManager = ContactManager.getInstance();
        // With no ContactManager the tree stays null, and updateRows then lists only the ticked
        // buddies.
        mSearchTree = contactManager != null ? contactManager.buildSearchTree(false, true, false) : null;
        updateRows();
    }

    @Override
    public void onScreenSlidingCompleted() {
    }

    private void updateRows() {
        mRows.clear();
        mRows.addAll(mPicked);
        // Text that is empty or only spaces gives no suggestions, so the list shows just the
        // picks.
        String text = mRecipientEdit.getText().toString().trim();
        if ((mSearchTree != null) && (text.length() > 0)) {
            for (Pair<ContactItem, String> found : ContactManager.doAutoCompleteSearch(text, mSearchTree)) {
                PeUIBuddy buddy = found.first.getPeUIBuddy();
                // Buddies without a URI are skipped. indexOf against mRows drops both repeats
                // within the results and buddies already ticked. Example: with Ann ticked, text
                // "an" matching Ann and Andy gives the rows Ann, Andy.
                if ((buddy != null) && (buddy.getUri() != null) && (indexOf(mRows, buddy) < 0)) {
                    mRows.add(buddy);
                }
            }
        }
        // Stops clear() and each add() from refreshing the list; the single notifyDataSetChanged
        // below does it once.
        mAdapter.setNotifyOnChange(false);
        mAdapter.clear();
        for (PeUIBuddy buddy : mRows) {
            mAdapter.add(buddy.getDisplayName());
        }
        mAdapter.notifyDataSetChanged();
        // Runs after the adapter holds the new rows, because check state is set by position; the
        // first mPicked.size() rows are checked and the rest unchecked.
        for (int i = 0; i < mRows.size(); i++) {
            mListView.setItemChecked(i, i < mPicked.size());
        }
    }

    /**
     * Matches on getUiID rather than object identity, so two PeUIBuddy objects for the same buddy
     * count as one.
     */
    private static int indexOf(List<PeUIBuddy> buddies, PeUIBuddy buddy) {
        for (int i = 0; i < buddies.size(); i++) {
            if (buddies.get(i).getUiID() == buddy.getUiID()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A tap ticks a suggestion, which clears the text for the next name, or unticks a picked
     * buddy.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        PeUIBuddy buddy = mRows.get(position);
        int index = indexOf(mPicked, buddy);
        if (index >= 0) {
            // Untick: the row list is rebuilt at once. On the tick path the rebuild comes from
            // clearing the text, which fires afterTextChanged.
            mPicked.remove(index);
            updateRows();
        } else {
            mPicked.add(buddy);
            mRecipientEdit.setText("");
        }
    }

    /**
     * One buddy: the chat with that buddy. More: the active group chat with just them, or a new
     * one.
     */
    private void openChat() {
        // With nothing ticked, the send icon does nothing.
        if (mPicked.isEmpty()) {
            return;
        }
        ScreenManager screenManager = ScreenManager.getInstance();
        if (mPicked.size() == 1) {
            screenManager.initChatConversationWithBuddyID(mContext, mPicked.get(0).getUiID(), true, false);
            return;
        }
        List<PeApiBuddy> apiBuddies = new ArrayList<PeApiBuddy>();
        for (PeUIBuddy buddy : mPicked) {
            apiBuddies.add(buddy.apiBuddy());
        }
        IMDatabase database = IMDatabase.getInstance();
        // An active session is looked up for this list of buddies; if one is found, it is reused.
        IMSession session = database.getActiveIMSessionByBuddies(apiBuddies);
        long sessionDBID;
        if (session != null) {
            sessionDBID = session.getDatabaseID();
        } else {
            session = new IMSession();
            session.setConference(true);
            // The session is stored without participants; each buddy is then added under the
            // returned id, but only when that id is not negative.
            sessionDBID = database.addNewIMSession(session, new ArrayList<Participant>());
            if (sessionDBID >= 0) {
                for (PeUIBuddy buddy : mPicked) {
                    database.addParticipantBySessionDBID(sessionDBID, buddy);
                }
            }
        }
        screenManager.openChatScreen(mContext, sessionDBID, true);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        updateRows();
    }
}
