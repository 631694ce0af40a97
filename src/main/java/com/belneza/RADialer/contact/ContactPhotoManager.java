package com.belneza.RADialer.contact;

import android.content.Context;
import android.text.TextUtils;

import com.belneza.RADialer.PhotoHolder;
import com.belneza.RADialer.PhotoLoaderById;
import com.belneza.RADialer.PhotoLoaderByName;
import com.belneza.RADialer.R;

/**
 * One photo loader shared by the screens: contacts with a local contact id load through
 * PhotoLoaderById, everything else by display name through PhotoLoaderByName. Both loaders also
 * fill the presence status and location icons of the holder.
 */
public class ContactPhotoManager {

	private static ContactPhotoManager sInstance;

	private final PhotoLoaderById mLoaderById;
	private final PhotoLoaderByName mLoaderByName;

	private ContactPhotoManager(Context context) {
		mLoaderById = new PhotoLoaderById(context);
		mLoaderByName = new PhotoLoaderByName(context);
	}

	/**
	 * The loaders keep the application context, so a screen's activity is not held.
	 */
	public static synchronized ContactPhotoManager getInstance(Context context) {
		if (sInstance == null) {
			Context appContext = context.getApplicationContext();
			sInstance = new ContactPhotoManager(appContext != null ? appContext : context);
		}
		return sInstance;
	}

	/**
	 * A null item shows the default picture.
	 */
	public void bindPhoto(PhotoHolder holder, ContactItem item) {
		if (item == null) {
			mLoaderByName.loadPhoto(holder, null);
		} else if (item.getContactId() != null && item.getContactId().longValue() > 0) {
			mLoaderById.loadPhoto(holder, item.getContactId().longValue());
		} else {
			mLoaderByName.loadPhoto(holder, item.getDisplayName());
		}
	}

	/**
	 * An empty name shows the default picture.
	 */
	public void bindPhoto(PhotoHolder holder, String displayName) {
		mLoaderByName.loadPhoto(holder, displayName);
	}

	/**
	 * For a caller shown by name and number: the contact with that name, else the contact that
	 * owns the number, else the name alone.
	 */
	public void bindPhoto(PhotoHolder holder, String displayName, String number) {
		ContactManager manager = ContactManager.getInstance();
		ContactItem item = null;
		if (manager != null) {
			if (!TextUtils.isEmpty(displayName)) {
				item = manager.findContactByName(displayName);
			}
			if (item == null && !TextUtils.isEmpty(number)) {
				item = manager.findContactByNumber(number);
			}
		}
		if (item != null) {
			bindPhoto(holder, item);
		} else {
			bindPhoto(holder, displayName);
		}
	}

	/**
	 * A conversation with several participants shows the conference picture and no presence.
	 */
	public void bindConferenceSessionPhoto(PhotoHolder holder) {
		// Dropping the holder's pending name request keeps a late load from replacing the picture.
		mLoaderByName.loadPhoto(holder, null);
		holder.qcbContactPhoto.setImageResource(R.drawable.imimages_conferencesessionactive_32);
		if (holder.imgStatus != null) {
			holder.imgStatus.setBackgroundResource(0);
		}
		if (holder.imgLocation != null) {
			holder.imgLocation.setBackgroundResource(0);
		}
	}

	public void pause() {
		mLoaderById.pause();
		mLoaderByName.pause();
	}

	public void resume() {
		mLoaderById.resume();
		mLoaderByName.resume();
	}

	/**
	 * Drops the cached photos, so changed contact pictures and presence icons are loaded again.
	 */
	public void refreshCache() {
		mLoaderById.clear();
		mLoaderByName.clear();
	}
}
