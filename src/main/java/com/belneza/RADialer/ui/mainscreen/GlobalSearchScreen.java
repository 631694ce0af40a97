package com.belneza.RADialer.ui.mainscreen;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belneza.RADialer.R;
import com.belneza.RADialer.RADialer;
import com.belneza.RADialer.calendar.dao.MeetingDAO.MeetingEvent;
import com.belneza.RADialer.contact.ContactPhotoManager;
import com.belneza.RADialer.search.GlobalSearchManager;
import com.belneza.RADialer.search.GlobalSearchManager.SearchObserver;
import com.belneza.RADialer.search.SearchError;
import com.belneza.RADialer.search.SearchResultSet;
import com.belneza.RADialer.search.SearchableService.SearchType;
import com.belneza.RADialer.search.adapter.BuddiesSearchAdapter;
import com.belneza.RADialer.search.adapter.MeetingsSearchAdapter;
import com.belneza.RADialer.search.adapter.MessagesSearchAdapter;
import com.belneza.RADialer.search.adapter.RecentSearchAdapter;
import com.belneza.RADialer.search.adapter.SettingsSearchAdapter;
import com.belneza.RADialer.search.adapter.VoicemailSearchAdapter;
import com.belneza.RADialer.search.service.BuddiesSearchManager;
import com.belneza.RADialer.search.service.SettingsSearchManager;
import com.belneza.RADialer.search.service.VoicemailSearchManager;
import com.belneza.RADialer.ui.mergeadapter.MergeAdapter;
import com.belneza.RADialer.ui.menuscreen.SettingAndGlobalSearchContent;

import java.util.ArrayList;

/**
 * The search page of the sliding menu: a text field over one list with a section per kind of
 * result (buddies, calls, conversations, meetings, voice mails, settings). A section shows only
 * while it has rows. Contact and favorite results have no section here and are dropped.
 *
 * Typing restarts a timer (GlobalSearchHandler); the search over all types runs when it fires,
 * GLOBAL_SEARCH_TYPING_INTERVAL ms after the last change. Empty text clears the list.
 */
public class GlobalSearchScreen extends Fragment implements SearchObserver, TextWatcher, View.OnClickListener {

    static final int GLOBAL_SEARCH_TYPING_WHAT = 1;
    static final int GLOBAL_SEARCH_TYPING_INTERVAL = 500;

    /** Set on each change of the text, cleared by the handler just before the search runs. */
    boolean mIsGlobalSearchTyping = false;

    private final GlobalSearchHandler mTypingHandler = new GlobalSearchHandler(this);

    private EditText mSearchText;
    private ListView mListView;

    /** Built on the first search, when the services the adapters read are up. */
    private MergeAdapter mMergeAdapter;
    private final ArrayList<View> mSectionHeaders = new ArrayList<View>();
    private final ArrayList<ListAdapter> mSectionAdapters = new ArrayList<ListAdapter>();
    private BuddiesSearchAdapter mBuddiesAdapter;
    private RecentSearchAdapter mRecentAdapter;
    private MessagesSearchAdapter mMessagesAdapter;
    private MeetingsSearchAdapter mMeetingsAdapter;
    private VoicemailSearchAdapter mVoicemailAdapter;
    private SettingsSearchAdapter mSettingsAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.global_search_screen, container, false);
        mSearchText = (EditText) view.findViewById(R.id.global_search_cell_text_view);
        mSearchText.addTextChangedListener(this);
        mListView = (ListView) view.findViewById(R.id.all_search_list_view);
        if (mMergeAdapter != null) {
            mListView.setAdapter(mMergeAdapter);
        }
        view.findViewById(R.id.btn_search_cancel).setOnClickListener(this);
        return view;
    }

    /**
     * Shown: the text field takes the focus and the keyboard. Hidden: the keyboard goes away. The
     * menu hides this page in the transaction that adds it, before it has a view.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (mSearchText == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (hidden) {
            imm.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
        } else {
            mSearchText.requestFocus();
            imm.showSoftInput(mSearchText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    public void onDestroy() {
        mTypingHandler.removeMessages(GLOBAL_SEARCH_TYPING_WHAT);
        GlobalSearchManager.getInstance().cancelSearch(this);
        if (mRecentAdapter != null) {
            mRecentAdapter.stopRequestProcessing();
            mRecentAdapter.changeCursor(null);
            mMessagesAdapter.changeCursor(null);
        }
        super.onDestroy();
    }

    /**
     * Leaves the search for the main page of the menu. With clearSearch the text is emptied, which
     * also empties the list; otherwise both are kept for the next time the search is opened.
     */
    public void removeGlobleSearch(boolean clearSearch) {
        if (clearSearch) {
            mSearchText.setText("");
        }
        ((RADialer) getActivity()).getMainMenu().setCurrentFragment(SettingAndGlobalSearchContent.PRIMARY_FRAGMENT);
    }

    /** The cancel button. */
    @Override
    public void onClick(View v) {
        removeGlobleSearch(true);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        mIsGlobalSearchTyping = true;
        mTypingHandler.removeMessages(GLOBAL_SEARCH_TYPING_WHAT);
        mTypingHandler.sendEmptyMessageDelayed(GLOBAL_SEARCH_TYPING_WHAT, GLOBAL_SEARCH_TYPING_INTERVAL);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * Runs the search over all types for the current text; results come to onSearchResults one
     * type at a time. Empty text cancels the search and clears every section.
     */
    void performSearch() {
        GlobalSearchManager gsm = GlobalSearchManager.getInstance();
        gsm.cancelSearch(this);
        String text = mSearchText.getText().toString().trim();
        if (text.length() == 0) {
            if (mMergeAdapter != null) {
                for (SearchType type : SearchType.values()) {
                    showResults(type, null);
                }
                updateSections();
            }
            return;
        }
        if (mMergeAdapter == null) {
            createAdapters();
        }
        gsm.search(getActivity(), this, text);
    }

    /**
     * Results that come while the user is still typing, or after the screen left its activity,
     * are closed unseen.
     */
    @Override
    public void onSearchResults(SearchType searchType, SearchResultSet<?> resultSet, SearchError error) {
        if (mIsGlobalSearchTyping || mMergeAdapter == null || getActivity() == null) {
            if (resultSet != null) {
                resultSet.close();
            }
            return;
        }
        showResults(searchType, resultSet);
        updateSections();
    }

    /**
     * Hands the results of one type to its adapter; null (no results or a failed search) empties
     * it. The cursor adapters keep their result set, the others get lists and it is closed.
     */
    private void showResults(SearchType searchType, SearchResultSet<?> resultSet) {
        switch (searchType) {
            case RECENT_CALLS_SEARCH:
                mRecentAdapter.changeCursor(resultSet);
                return;
            case IMS_SEARCH:
                mMessagesAdapter.changeCursor(resultSet);
                return;
            case BUDDIES_SEARCH:
                mBuddiesAdapter.changeBuddiesList(resultSet == null ? null
                        : ((BuddiesSearchManager.BuddiesSearchResultSet) resultSet).getBuddies());
                break;
            case MEETINGS_SEARCH:
                ArrayList<MeetingEvent> meetings = new ArrayList<MeetingEvent>();
                while (resultSet != null && resultSet.moveToNext()) {
                    meetings.add((MeetingEvent) resultSet.getObject());
                }
                mMeetingsAdapter.changeData(meetings);
                break;
            case VOICEMAIL_SEARCH:
                mVoicemailAdapter.changeVoicemailRecords(resultSet == null ? null
                        : ((VoicemailSearchManager.VoicemailSearchResultSet) resultSet).getVoiceMailRecords());
                break;
            case SETTINGS_SEARCH:
                mSettingsAdapter.changeSettingsList(resultSet == null ? null
                        : ((SettingsSearchManager.SettingsSearchResultSet) resultSet).getSettings());
                break;
            default:
                break;
        }
        if (resultSet != null) {
            resultSet.close();
        }
    }

    private void createAdapters() {
        Activity activity = getActivity();
        ContactPhotoManager photoManager = ContactPhotoManager.getInstance(activity);
        mBuddiesAdapter = new BuddiesSearchAdapter(activity, null, photoManager);
        mRecentAdapter = new RecentSearchAdapter(activity, photoManager, this);
        mMessagesAdapter = new MessagesSearchAdapter(activity, null, photoManager);
        mMeetingsAdapter = new MeetingsSearchAdapter(activity, null);
        mVoicemailAdapter = new VoicemailSearchAdapter(activity, null, photoManager, -1);
        mSettingsAdapter = new SettingsSearchAdapter(activity, null);

        mMergeAdapter = new MergeAdapter();
        addSection(R.string.gsearch_section_buddies, mBuddiesAdapter);
        addSection(R.string.gsearch_section_recents, mRecentAdapter);
        addSection(R.string.gsearch_section_messages, mMessagesAdapter);
        addSection(R.string.gsearch_section_meetings, mMeetingsAdapter);
        addSection(R.string.gsearch_section_voicemail, mVoicemailAdapter);
        addSection(R.string.gsearch_section_settings, mSettingsAdapter);
        mListView.setAdapter(mMergeAdapter);
    }

    private void addSection(int titleRes, ListAdapter adapter) {
        TextView header = new TextView(getActivity());
        header.setText(titleRes);
        mMergeAdapter.addView(header);
        mMergeAdapter.setActive(header, false);
        mMergeAdapter.addAdapter(adapter);
        mSectionHeaders.add(header);
        mSectionAdapters.add(adapter);
    }

    private void updateSections() {
        for (int i = 0; i < mSectionHeaders.size(); i++) {
            mMergeAdapter.setActive(mSectionHeaders.get(i), mSectionAdapters.get(i).getCount() > 0);
        }
    }
}
