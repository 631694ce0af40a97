/*
 * Shows IM search results as a list of conversations, one row per entry of an
 * IMSearchManager.IMSearchResultSet cursor. newView inflates one of two row layouts, chosen by
 * configMgr.isServerCosmo(), and keeps the row's widgets in a holder stored as the view tag.
 * bindView reads the entry at the cursor's current position and hands its session ID to
 * setParticipantInfo (names, presence icon or contact photo) and to setLastMessage (last message
 * text, time and unread marker). Both helpers read IMDatabase and close it straight after each
 * read. The presence engine comes from RegisterService and is cached in mPeUIEngine once it is
 * available.
 */
package com.belneza.RADialer.search.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belneza.RADialer.IMDatabase.IMDatabase;
import com.belneza.RADialer.IMDatabase.IMMessage;
import com.belneza.RADialer.IMDatabase.Participant;
import com.belneza.RADialer.IMDatabase.common.MySimpleDateFormat;
import com.belneza.RADialer.PhotoHolder;
import com.belneza.RADialer.PresenceUIEngine;
import com.belneza.RADialer.R;
import com.belneza.RADialer.RADialerUIEngine;
import com.belneza.RADialer.RegisterService;
import com.belneza.RADialer.contact.ContactPhotoManager;
import com.belneza.RADialer.jni.configmgr.configMgr;
import com.belneza.RADialer.search.service.IMSearchManager;
import com.belneza.RADialer.ui.PeUIBuddy;

import java.util.Date;
import java.util.List;

public class MessagesSearchAdapter extends CursorAdapter {

	private ContactPhotoManager mContactPhotoManager;

	private Activity mActivity;
	private PresenceUIEngine mPeUIEngine;
	/**
	 * Kept beside the base class's own cursor so getView and getIMEntryAtPosition can position it
	 * directly; changeCursor keeps the two in step.
	 */
	private Cursor mCursor;

	public MessagesSearchAdapter(Activity activity, Cursor cursor, ContactPhotoManager contactPhotoManager) {
		super(activity, cursor);

		mActivity = activity;
		mCursor = cursor;
		// On Cosmo the photo manager stays null, which is fine only because setParticipantInfo
		// calls it solely when not on Cosmo.
		if (!configMgr.isServerCosmo())
			mContactPhotoManager = contactPhotoManager;
		

		// mPeUIEngine is looked up here and again on bind while it is still null.
		RegisterService service = RegisterService.getService();
		if (service != null) {
			RADialerUIEngine uiEngine = service.getUIEngine();
			if (uiEngine != null)
				mPeUIEngine = uiEngine.getPeUIEngine();
		}
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	@Override
	public void changeCursor(Cursor cursor) {
		super.changeCursor(cursor);
		// Without this reassignment getView would keep moving and reading the previous cursor,
		// which the base changeCursor has already closed.
		mCursor = cursor;
	}

	/**
	 * Moves the same cursor getView uses to the given row and returns the entry the result set
	 * exposes there, or null when no cursor is set.
	 */
	public IMSearchManager.IMEntry getIMEntryAtPosition(int listViewPostion) {
		IMSearchManager.IMEntry entry = null;
		if (mCursor != null) {
			mCursor.moveToPosition(listViewPostion);
			IMSearchManager.IMSearchResultSet resultSet = (IMSearchManager.IMSearchResultSet) mCursor;
			entry = resultSet.getObject();
		}
		return entry;
	}

	/**
	 * Positions mCursor itself before binding, so bindView's getObject reads the entry for this
	 * position; with no cursor the row view is null.
	 */
	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		if (mCursor == null) {
			return null;
		}
		mCursor.moveToPosition(position);
		View v;
		if (view == null) {
			v = newView(mActivity, mCursor, parent);
		} else {
			v = view;
		}
		bindView(v, mActivity, mCursor);
		return v;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		// The cursor must be an IMSearchResultSet or this cast throws; getObject returns the entry
		// at the position getView just moved to.
		IMSearchManager.IMSearchResultSet resultSet = (IMSearchManager.IMSearchResultSet) cursor;
		IMSearchManager.IMEntry resultEntry = resultSet.getObject();

		IMSessionItemHolder holder = (IMSessionItemHolder) view.getTag();
		int imSessionID = resultEntry.getSessionBDID();
		setParticipantInfo(imSessionID, holder);
		// The entry's date is passed on only as a fallback, shown when the session has no last
		// message.
		setLastMessage(imSessionID, resultEntry.getDate(), holder.lastRAIMMessageTextView, holder.lastRAIMMessageDateTimeTextView, holder.newMessagesView);
	}

	/**
	 * The Cosmo layout has user_im_status and no photo views, while the other layout has the three
	 * photo views and no status icon; setParticipantInfo touches only the fields its mode filled,
	 * so the two branches must stay in step.
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = mActivity.getLayoutInflater();
		IMSessionItemHolder holder = new IMSessionItemHolder();
		View view;
		if (!configMgr.isServerCosmo()) {
			view = inflater.inflate(R.layout.messages_list_item, parent, false);
			holder.photoHolder = new PhotoHolder();
			holder.photoHolder.imgStatus = (ImageView) view.findViewById(R.id.img_status);
			holder.photoHolder.imgLocation = (ImageView) view.findViewById(R.id.img_location);
			holder.photoHolder.qcbContactPhoto = (ImageView) view.findViewById(R.id.contact_photo);
		} else {
			view = inflater.inflate(R.layout.new_message_list_item, parent, false);
			holder.userImStatus = (ImageView) view.findViewById(R.id.user_im_status);
		}
		holder.participantsNamesTextView = (TextView) view.findViewById(R.id.tv_participants_name);
		holder.participantsNamesTextView.setTextColor(holder.participantsNamesTextView.getTextColors().getDefaultColor());
		holder.participantsNamesTextView.setSelected(true);
		holder.lastRAIMMessageTextView = (TextView) view.findViewById(R.id.tv_last_raim_message);
		holder.lastRAIMMessageDateTimeTextView = (TextView) view.findViewById(R.id.tv_raim_message_time);
		holder.newMessagesView = view.findViewById(R.id.iv_new_unread_messages);

		view.setTag(holder);
		return view;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports ID 0; callers identify rows by position through getIMEntryAtPosition.
		return 0;
	}

	/**
	 * Loads all participants of the session, sets the Cosmo presence icon, binds a photo from the
	 * first participant's buddy name on other servers, and fills the names line from
	 * shortenParticipantNames.
	 */
	private void setParticipantInfo(int imSessionID, IMSessionItemHolder holder) {
		IMDatabase imdb = IMDatabase.getInstance();
		List<Participant> participants = imdb.getAllStatusParticipantsBySessionDBID(imSessionID);
		imdb.closeDatabase();
		int sizeParticipants = participants.size();
		PresenceUIEngine peUIEngine = getPeUIEngine();
		if (configMgr.isServerCosmo()) {

			// The presence icon is touched only on Cosmo. It is cleared first, and one
			// participant then sets it from buddy state.
			holder.userImStatus.setBackgroundResource(0);
			if (sizeParticipants == 1) { // single participant conversation
				PeUIBuddy buddy = peUIEngine != null ? peUIEngine.getPeUIBuddyByParticipant(participants.get(0)) : null;
				if (buddy != null) {
					int imSt = buddy.getImState();
					// States 0 to 5 show the chat presence icon and any other value shows the
					// offline icon. A null buddy leaves the icon cleared.
					switch (imSt) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
						holder.userImStatus.setBackgroundResource(R.drawable.ic_action_icon_chat_presence);
						break;
					default:
						holder.userImStatus.setBackgroundResource(R.drawable.ic_action_icon_chat_presence_offline);
						break;
					}
				}
			}
			else if (sizeParticipants > 1) {
				// With several participants no single presence applies, so the icon stays cleared;
				// with zero participants neither branch runs and it also stays cleared.
				holder.userImStatus.setBackgroundResource(0);
			}

		}

		// Only the first participant's buddy is used; with no participants or no presence engine
		// the name stays "" and bindPhoto receives that empty name.
		PeUIBuddy buddy = null;
		if (participants.size() > 0 && peUIEngine != null)
			buddy = peUIEngine.getPeUIBuddyByParticipant(participants.get(0));
		String buddyDisplayName = "";
		if (buddy != null)
			buddyDisplayName = buddy.getDisplayName();

		if (!configMgr.isServerCosmo())
			mContactPhotoManager.bindPhoto(holder.photoHolder, buddyDisplayName);
		String participantNames = PresenceUIEngine.shortenParticipantNames(participants);
		holder.participantsNamesTextView.setText(participantNames);
	}

	/**
	 * Returns null while the service or its UI engine is not up, and tries again on the next call
	 * instead of caching the null; callers must handle a null engine.
	 */
	private PresenceUIEngine getPeUIEngine() {
		if (mPeUIEngine == null) {
			RegisterService service = RegisterService.getService();
			if (service != null) {
				RADialerUIEngine uiEngine = service.getUIEngine();
				if (uiEngine != null)
					mPeUIEngine = uiEngine.getPeUIEngine();
			}
		}
		return mPeUIEngine;
	}

	/**
	 * Prefers the session's last message for text, time and the new flag; with no message the text
	 * is empty, the time comes from createdData only when that is non-empty, and the marker is
	 * hidden.
	 */
	private void setLastMessage(int imSessionID, String createdData, TextView tvContent, TextView tvDate, View newMessagesView) {
		String lastMessageContent = "";
		String lastMessageDateStr = "";
		boolean showNew = false;

		IMDatabase imdb = IMDatabase.getInstance();
		IMMessage message = imdb.getLastMessage(imSessionID);
		imdb.closeDatabase();
		if (message != null) {
			lastMessageContent = getMessageContent(message);
			String dateTimeStr = message.getDate();
			showNew = message.isNew();

			Date lastMessageDate = MySimpleDateFormat.stringToDate(dateTimeStr);
			// The current time is passed as the second argument, so the same message can format
			// differently on later binds.
			lastMessageDateStr = MySimpleDateFormat.dateToRAIMMessageDateTimeString(lastMessageDate, new Date());
		} else {
			if (!TextUtils.isEmpty(createdData)) {
				Date lastMessageDate = MySimpleDateFormat.stringToDate(createdData);
				lastMessageDateStr = MySimpleDateFormat.dateToRAIMMessageDateTimeString(lastMessageDate, new Date());
			}
		}

		tvContent.setText(lastMessageContent);
		tvDate.setText(lastMessageDateStr);

		// INVISIBLE rather than GONE keeps the marker's space in the row layout.
		newMessagesView.setVisibility(showNew ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Maps a message to display text by sender ID: -7 gives a fixed string whatever the content,
	 * empty content gives "", and other system senders get special text; non-system content is
	 * returned unchanged.
	 */
	public String getMessageContent(IMMessage message) {
		String content = message.getContent();
		long participantID = message.getFromID();
		if (participantID == -7)
			content = mActivity.getString(R.string.self_party_removed_from_conversation);
		else if (TextUtils.isEmpty(content)) {
			content = "";
		} else if (IMMessage.isSystemMessage(participantID)) {

			switch ((int) participantID) {
			case -4:
				// The content is inserted at %s ahead of the localized "not available" text.
				content = String.format("%s " + mActivity.getString(R.string.party_not_available), content);
				break;

			default:
				// Content equal to "-3" is a marker meaning the self party joined, not a list of
				// IDs.
				if (content.equals(String.valueOf(-3L))) {
					content = mActivity.getString(R.string.self_party_joined_from_conversation);
					break;
				}

				String formatedContent = "";
				// Content here is a comma-space list of participant DB IDs, for example "12, 15"
				// gives two IDs resolved to "NameA, NameB"; a non-numeric ID makes Long.valueOf
				// throw, and an unknown ID adds nothing, though its separator is still added.
				String[] participantIDs = content.split(", ");
				int count = 0;

				// One database open covers the whole loop and is closed once after it.
				IMDatabase imdb = IMDatabase.getInstance();
				for (String id : participantIDs) {
					if (count > 0) {
						formatedContent += ", ";
					}
					Participant par = imdb.getParticipantByDBID(Long.valueOf(id));
					if (par != null) {
						formatedContent += par.getDisplayName();
					}
					count++;
				}
				imdb.closeDatabase();

				content = formatedContent;

				// For -5 the names are followed by the "left" string, for any other system ID by
				// the "joined" string, so "12, 15" from -5 becomes "NameA, NameB " plus the left
				// text.
				if (participantID == -5) {
					content = String.format("%s " + mActivity.getString(R.string.party_left_conversation), content);
				} else {
					content = String.format("%s " + mActivity.getString(R.string.party_joint_conversation), content);
				}
				break;
			}
		}
		return content;
	}

	/**
	 * Only the fields for the layout newView inflated are set: photoHolder when not on Cosmo,
	 * userImStatus on Cosmo.
	 */
	private class IMSessionItemHolder {
		PhotoHolder photoHolder;
		ImageView userImStatus;
		TextView participantsNamesTextView;
		TextView lastRAIMMessageTextView;
		TextView lastRAIMMessageDateTimeTextView;
		View newMessagesView;
	}
}
