/*
 * Shows one IM-database conversation and sends new messages from it. refresh reads the
 * participants and messages into MessageAdapter, fills the header with names, participant count
 * and the typing line, and marks messages read only while the page is both selected and resumed.
 * PresenceUIEngine calls onDataChanged, which queues refresh on the UI thread. sendMessage takes
 * the SMS path when getSmsNumber finds a number and otherwise stores and sends an IM through
 * PeApi. Page selection, resume, pause and deselection keep PresenceUIEngine's current session id
 * and the screen orientation in step, and setComposing sends the typing state only when it
 * changes.
 */
package com.belneza.RADialer.ui.mainscreen;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belneza.RADialer.IMDatabase.IMDatabase;
import com.belneza.RADialer.IMDatabase.IMMessage;
import com.belneza.RADialer.IMDatabase.IMSession;
import com.belneza.RADialer.IMDatabase.Participant;
import com.belneza.RADialer.IMDatabase.common.MySimpleDateFormat;
import com.belneza.RADialer.PresenceUIEngine;
import com.belneza.RADialer.R;
import com.belneza.RADialer.ScreenNavigationActivity;
import com.belneza.RADialer.ScreenOrientationManager;
import com.belneza.RADialer.jni.ax.AxLog;
import com.belneza.RADialer.jni.peEngine.PeApi;
import com.belneza.RADialer.jni.peEngine.PeApiBuddy;
import com.belneza.RADialer.jni.peEngine.PeApiIMSession;
import com.belneza.RADialer.jni.peEngine.PeIMMessage;
import com.belneza.RADialer.sms.SmsClientUtils;
import com.belneza.RADialer.ui.PeUIBuddy;
import com.belneza.RADialer.ui.slidingmenu.framework.ActionBar;
import com.belneza.RADialer.ui.slidingmenu.framework.RADialerMainScreenAbstract;
import com.belneza.RADialer.ui.slidingmenu.framework.SlidingBaseActivity;
import com.belneza.RADialer.util.NewRelicHelpers;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One conversation: the messages of an IM session of the IM database, oldest first, and a box to
 * send a message. The session's row id comes in the arguments under
 * ScreenNavigationActivity.SESSION_DB_ID. A session whose only participant has no presence uri is
 * an SMS conversation. While the user types in an IM session the other side is told so.
 */
public class ChatScreen extends RADialerMainScreenAbstract implements PresenceUIEngine.PeIMListener,
        View.OnClickListener, TextWatcher {

    // PresenceUIEngine.PeIMListener change types.
    private static final int IM_MESSAGE_ADDED = 2;
    /**
     * Sent by refresh after it marks messages read; IM_MESSAGE_ADDED is sent by sendMessage after
     * an IM is stored.
     */
    private static final int IM_SESSION_UPDATED = 3;

    /**
     * Stays -1 without arguments; refresh, sendMessage and setComposing all do nothing while it is
     * negative.
     */
    private long mSessionDBID = -1;
    private PresenceUIEngine mPeUIEngine;
    private EditText mMessageEditText;
    private MessageAdapter mAdapter;
    /** True while this page is the one shown. */
    private boolean mSelected;
    /** The composing state last sent to the other side. */
    private boolean mComposing;
    /** Sender names by participant row id. */
    private final Map<Long, String> mSenderNames = new HashMap<Long, String>();

    public ChatScreen(int titleRes, SlidingBaseActivity context) {
        super(ChatScreen.class, titleRes, context);
        // A retained fragment keeps its fields, the sender name cache included, across
        // configuration changes instead of being created again.
        setRetainInstance(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mSessionDBID = args.getLong(ScreenNavigationActivity.SESSION_DB_ID, -1);
        }
        mPeUIEngine = PresenceUIEngine.getInstance();
        // Registered here and removed only in onDestroy, so a page that is not shown still
        // refreshes on changes; markRead in refresh keeps such a page from marking anything read.
        mPeUIEngine.addIMObserver(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mPeUIEngine.removeIMObserver(this);
    }

    @Override
    public void loadHeader() {
        createHeader(R.layout.chat_screen_header);
    }

    @Override
    public void setContentMenu() {
        setHomeAction(new ActionBar.MenuCallBack() {
            @Override
            public void doAction() {
                hideKeyboard();
                // When backToPreviousScreen reports false, the home action runs instead.
                if (!backToPreviousScreen()) {
                    onClickHome();
                }
            }
        });
        mActionBar.setTitle(R.id.tv_participant_names);
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.chat_screen_layout, container, false);
        ListView messagesListView = (ListView) mRootView.findViewById(R.id.list_raim_messages);
        mMessageEditText = (EditText) mRootView.findViewById(R.id.edittext_message_content);
        // Each edit reaches afterTextChanged, which drives setComposing.
        mMessageEditText.addTextChangedListener(this);
        mRootView.findViewById(R.id.btn_send).setOnClickListener(this);
        mAdapter = new MessageAdapter(inflater.getContext());
        // The adapter starts empty; refresh fills it once the activity is created.
        messagesListView.setAdapter(mAdapter);
        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // refresh returns at once while mAdapter is still null, so it is run here, after the
        // content view exists.
        refresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the page on screen claims the current session id and orientation; a page resumed in
        // the background leaves them alone.
        if (mSelected) {
            ScreenOrientationManager.setScreenOritation(getActivity(), mSessionDBID);
            mPeUIEngine.setCurrDisplayedIMSessionDBID(mSessionDBID);
            refresh();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing always leaves, even for the shown page; onResume claims the session again when
        // the page is still selected.
        leave();
    }

    @Override
    public void onPageSelected() {
        super.onPageSelected();
        mSelected = true;
        // The page can be selected before onCreate has read its session; onResume sets it then.
        PresenceUIEngine.getInstance().setCurrDisplayedIMSessionDBID(mSessionDBID);
        if (getActivity() != null) {
            ScreenOrientationManager.setScreenOritation(getActivity(), mSessionDBID);
        }
        refresh();
    }

    @Override
    public void onPageDeselected() {
        super.onPageDeselected();
        mSelected = false;
        // The keyboard is hidden so it does not stay open over the next page.
        hideKeyboard();
        leave();
    }

    @Override
    public void onScreenSlidingCompleted() {
    }

    /**
     * The other side stops seeing us type, and rotation follows the system again.
     */
    private void leave() {
        // Sends idle only when composing was last reported, since setComposing ignores a repeat.
        setComposing(false);
        // Cleared only while it still names this session, so an id another page has set since
        // stays.
        if (mPeUIEngine.getCurrDisplayedIMSessionDBID() == mSessionDBID) {
            mPeUIEngine.setCurrDisplayedIMSessionDBID(-1);
        }
        if (getActivity() != null) {
            ScreenOrientationManager.setScreenOritation(getActivity(), true);
        }
    }

    public void hideKeyboard() {
        if (mMessageEditText != null) {
            InputMethodManager imm = (InputMethodManager) mMessageEditText.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mMessageEditText.getWindowToken(), 0);
        }
    }

    /**
     * Changes of this session, or of all sessions (-1), reload the conversation.
     */
    @Override
    public void onDataChanged(int changeType, long dbID) {
        // A call with no attached activity is dropped; otherwise refresh is moved to the UI thread
        // because it touches views.
        if ((dbID == mSessionDBID || dbID == -1) && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refresh();
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_send) {
            sendMessage();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // An empty box means idle, any text means composing; setComposing drops repeats, so typing
        // more letters sends nothing new.
        setComposing(s.length() > 0);
    }

    /**
     * Reads the participants and the messages again. Messages shown on the page count as read.
     */
    private void refresh() {
        // Nothing to show before the content view exists or without a session.
        if (mAdapter == null || mSessionDBID < 0) {
            return;
        }
        IMDatabase imdb = IMDatabase.getInstance();
        List<Participant> participants = imdb.getAllStatusParticipantsBySessionDBID(mSessionDBID);
        List<IMMessage> messages = imdb.getAllIMConversationsBySessionDBID(mSessionDBID, false);
        boolean hasUnread = false;
        for (IMMessage message : messages) {
            hasUnread |= message.isNew();
        }
        // Messages count as read only when the user can see them: a page refreshed in the
        // background leaves them new.
        boolean markRead = hasUnread && mSelected && isResumed();
        if (markRead) {
            imdb.setReadMessagesBySessionDBID(mSessionDBID);
        }
        // The database is closed before any view work; everything below uses the lists already
        // read.
        imdb.closeDatabase();

        String names = PresenceUIEngine.shortenParticipantNames(participants);
        if (mActionBar != null && !TextUtils.isEmpty(names)) {
            mActionBar.setPrimaryTitle(names);
        }
        View header = (mActionBar != null) ? mActionBar.getRootView() : null;
        TextView count = (header != null) ? (TextView) header.findViewById(R.id.tv_count) : null;
        if (count != null) {
            count.setText(String.valueOf(participants.size()));
            // The count shows only for a group, for example 3 participants show "3", while a
            // single participant hides it.
            count.setVisibility(participants.size() > 1 ? View.VISIBLE : View.GONE);
        }

        String typing = mPeUIEngine.getTypingStringByDBID(mSessionDBID);
        TextView typingView = (TextView) mRootView.findViewById(R.id.tv_typing);
        typingView.setText(typing);
        typingView.setVisibility(TextUtils.isEmpty(typing) ? View.GONE : View.VISIBLE);

        // Notification is off during clear and add so the list redraws once, at
        // notifyDataSetChanged.
        mAdapter.setNotifyOnChange(false);
        mAdapter.clear();
        for (IMMessage message : messages) {
            mAdapter.add(message);
        }
        mAdapter.notifyDataSetChanged();

        if (markRead) {
            // This also reaches this screen's own onDataChanged and queues one more refresh; that
            // one finds nothing unread, so markRead is false and no further notice follows.
            mPeUIEngine.notifyIMDataChanged(IM_SESSION_UPDATED, mSessionDBID);
        }
    }

    private void sendMessage() {
        // Text is trimmed, so a message of only spaces is never sent.
        String text = mMessageEditText.getText().toString().trim();
        if (text.length() == 0 || mSessionDBID < 0) {
            return;
        }
        IMDatabase imdb = IMDatabase.getInstance();
        IMSession session = imdb.getIMSessionByDBID(mSessionDBID);
        if (session == null) {
            // Closed here because the normal paths close it later.
            imdb.closeDatabase();
            AxLog.w("ChatScreen.sendMessage(): Session not found. sessionDBID=%d\n", mSessionDBID);
            return;
        }
        NewRelicHelpers.recordSendMessageAttemptFromConversationScreen(String.valueOf(mSessionDBID), text);
        List<Participant> participants = imdb.getAllStatusParticipantsBySessionDBID(mSessionDBID);
        String smsNumber = getSmsNumber(imdb, session, participants);
        // The SMS path closes the database before starting its thread; the IM path closes it only
        // after sendIM, which writes through the same instance.
        if (smsNumber != null) {
            imdb.closeDatabase();
            sendSms(smsNumber, text);
        } else {
            sendIM(imdb, session, participants, text);
            imdb.closeDatabase();
            // Observers, this screen included, reload and show the stored message.
            mPeUIEngine.notifyIMDataChanged(IM_MESSAGE_ADDED, mSessionDBID);
        }
        // Clearing the box fires afterTextChanged with empty text, which reports idle to the other
        // side.
        mMessageEditText.setText("");
    }

    /**
     * The number of an SMS conversation: its participant's, else the last SMS message's. Null for
     * an IM conversation.
     */
    private String getSmsNumber(IMDatabase imdb, IMSession session, List<Participant> participants) {
        // A conference, several participants, or one participant with a presence uri make it an IM
        // conversation.
        if (session.isConference() || participants.size() != 1 || !TextUtils.isEmpty(participants.get(0).getUri())) {
            return null;
        }
        String number = participants.get(0).getSmsPhoneNumber();
        if (TextUtils.isEmpty(number)) {
            // Each SMS message overwrites the number, so the last SMS message in the list order
            // wins.
            for (IMMessage message : imdb.getAllIMConversationsBySessionDBID(mSessionDBID, true)) {
                if (message.isSms()) {
                    number = message.getSmsPhoneNumber();
                }
            }
        }
        return TextUtils.isEmpty(number) ? null : number;
    }

    /**
     * The SMS server takes the message on a worker thread; the history update it answers with
     * reloads the conversation. On failure the user sees why, and gets the text back.
     */
    private void sendSms(final String number, final String text) {
        // The application context is kept because the toast can come after the fragment has left
        // its activity.
        final Context context = getActivity().getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    SmsClientUtils.sendMessage(context, number, text);
                } catch (RuntimeException e) {
                    // A message-less exception falls back to its toString for the log and toast.
                    final String error = (e.getMessage() != null) ? e.getMessage() : e.toString();
                    AxLog.w("ChatScreen.sendSms(): Sending failed. error=%s\n", error);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, error, Toast.LENGTH_LONG).show();
                            // The text comes back only if the box is still empty, so anything
                            // typed since is kept.
                            if (mMessageEditText != null && mMessageEditText.length() == 0) {
                                mMessageEditText.setText(text);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Stores the message as sent by us, then sends it in the running session, or starts a new
     * session with it. A message that could not go out is marked with the reason.
     */
    private void sendIM(IMDatabase imdb, IMSession session, List<Participant> participants, String text) {
        IMMessage message = new IMMessage();
        message.setContent(text);
        message.setFromID(IMDatabase.SELF_PARTICIPANT_DB_ID);
        // Our own message is stored as not new, so it never counts as unread.
        message.setNew(false);
        message.setDate(MySimpleDateFormat.parseFromDateTimeCurrentToZero(message.getDate()));
        message.setErrorID(IMDatabase.IM_ERROR_NONE);
        // Stored before any sending, so the message shows even when sending fails; its row id is
        // the one marked on failure.
        long messageDBID = imdb.addMessageBySessionDBID(mSessionDBID, message);

        PeApi peApi = PeApi.getInstance();
        // Without the engine or a login no send is tried; the message only gets the presence
        // error.
        if (peApi == null || !mPeUIEngine.isLoggedIn()) {
            imdb.updateErrorIDForMesssageDBID(messageDBID, IMDatabase.IM_ERROR_PRESENCE_NOT_AVAILABLE);
            return;
        }
        PeIMMessage imMessage = new PeIMMessage();
        imMessage.setMessage(text);
        // The stored row id goes with the message as its sending id.
        imMessage.setSendingID(messageDBID);
        int result;
        // A running session gets the message directly; otherwise a new session is started with
        // every participant and this message.
        if (isRunning(session)) {
            imMessage.setSessionID(session.getUiID());
            result = peApi.PeApiSendIM(imMessage);
        } else {
            PeApiIMSession newSession = new PeApiIMSession();
            List<PeApiBuddy> buddies = new ArrayList<PeApiBuddy>();
            for (Participant participant : participants) {
                buddies.add(toApiBuddy(participant));
            }
            newSession.setParticipants(buddies);
            newSession.setSubject(session.getSubject());
            newSession.setMessage(imMessage);
            // The server's id for the session comes later; PresenceUIEngine finds the session by
            // this marker.
            String uiId = session.getUiID();
            int state = session.getSesState();
            session.setUiID(PeApi.IM_SESSION_CONNECTING_ID);
            session.setSesState(PeApi.eimsesConnecting);
            imdb.updateIMSession(session);
            result = peApi.PeApiStartIMSession(newSession);
            // On failure the old id and state are put back, so the session does not stay marked as
            // connecting.
            if (result != PeApi.PE_API_SUCCESS) {
                session.setUiID(uiId);
                session.setSesState(state);
                imdb.updateIMSession(session);
            }
        }
        // Both paths mark the stored message when the engine does not report success.
        if (result != PeApi.PE_API_SUCCESS) {
            AxLog.w("ChatScreen.sendIM(): Sending failed. sessionDBID=%d result=%d\n", mSessionDBID, result);
            imdb.updateErrorIDForMesssageDBID(messageDBID, IMDatabase.IM_ERROR_SESSION_TERMINATED_OR_LOST_REGISTER);
        }
    }

    /**
     * Tells the other side of a running IM session whether we are typing.
     */
    private void setComposing(boolean composing) {
        // The state is recorded even when nothing can be sent: text typed while logged out sets it
        // true, and clearing the box later sends idle only if the user is logged in by then.
        if (composing == mComposing) {
            return;
        }
        mComposing = composing;
        PeApi peApi = PeApi.getInstance();
        if (peApi == null || mSessionDBID < 0 || !mPeUIEngine.isLoggedIn()) {
            return;
        }
        IMDatabase imdb = IMDatabase.getInstance();
        IMSession session = imdb.getIMSessionByDBID(mSessionDBID);
        imdb.closeDatabase();
        // A session that is not running, connecting included, gets no typing notice.
        if (session != null && isRunning(session)) {
            peApi.PeApiComposingState(session.getUiID(), composing ? PeApi.ecomComposing : PeApi.ecomIdle);
        }
    }

    /**
     * An active session that has its server id.
     */
    private static boolean isRunning(IMSession session) {
        String uiId = session.getUiID();
        // A blank id, "-1" and the connecting marker all count as not having a server id.
        return session.isActiveIMSession() && !TextUtils.isEmpty(uiId) && !"-1".equals(uiId)
                && !PeApi.IM_SESSION_CONNECTING_ID.equals(uiId);
    }

    private PeApiBuddy toApiBuddy(Participant participant) {
        // A known buddy is sent as it is; otherwise one is built from the participant's uri.
        PeUIBuddy buddy = mPeUIEngine.getPeUIBuddyByParticipant(participant);
        if (buddy != null) {
            return buddy.apiBuddy();
        }
        PeApiBuddy apiBuddy = new PeApiBuddy();
        apiBuddy.setUri(participant.getUri());
        // The display name is set only when the participant has one.
        if (participant.getDisplayName() != null) {
            apiBuddy.setDisplayName(participant.getDisplayName());
        }
        return apiBuddy;
    }

    /**
     * "Me", the participant's name, or nothing for a system message.
     */
    private String getSenderName(long fromId) {
        if (fromId == IMDatabase.SELF_PARTICIPANT_DB_ID) {
            return getString(R.string.chat_sender_self);
        }
        if (IMMessage.isSystemMessage(fromId)) {
            return null;
        }
        // Names are cached by participant id, a miss as an empty string, so each id reaches the
        // database at most once for this screen's life.
        String name = mSenderNames.get(fromId);
        if (name == null) {
            IMDatabase imdb = IMDatabase.getInstance();
            Participant participant = imdb.getParticipantByDBID(fromId);
            imdb.closeDatabase();
            if (participant != null) {
                name = participant.getDisplayName();
                if (TextUtils.isEmpty(name)) {
                    // Without a display name the short uri is used, and without that the SMS
                    // number.
                    name = !TextUtils.isEmpty(participant.getShortUri()) ? participant.getShortUri()
                            : participant.getSmsPhoneNumber();
                }
            }
            name = (name == null) ? "" : name;
            mSenderNames.put(fromId, name);
        }
        return name;
    }

    /**
     * A row per message: who and when, then the text.
     */
    private class MessageAdapter extends ArrayAdapter<IMMessage> {

        MessageAdapter(Context context) {
            // The layout given here goes to the base adapter; getView inflates its own rows.
            super(context, R.layout.im_conversation_raim_messege_item, new ArrayList<IMMessage>());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused; both texts are set on every bind, so no old content
            // remains.
            View row = (convertView != null) ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.im_conversation_raim_messege_item, parent, false);
            IMMessage message = getItem(position);
            StringBuilder header = new StringBuilder();
            String sender = getSenderName(message.getFromID());
            // System messages and participants without any name get no sender prefix.
            if (!TextUtils.isEmpty(sender)) {
                header.append(sender).append(" · ");
            }
            // The time is formatted relative to now, at the moment the row is bound.
            header.append(MySimpleDateFormat.dateToRAIMMessageDateTimeString(
                    MySimpleDateFormat.stringToDate(message.getDate()), new Date()));
            if (message.hasErrorOnUI()) {
                // A message with an error on the UI is marked as not delivered in its header.
                header.append(" · ").append(getString(R.string.chat_message_not_delivered));
            }
            ((TextView) row.findViewById(R.id.tv_raim_message_name_n_datetime)).setText(header);
            ((TextView) row.findViewById(R.id.tv_raim_message)).setText(message.getContent());
            return row;
        }
    }
}
