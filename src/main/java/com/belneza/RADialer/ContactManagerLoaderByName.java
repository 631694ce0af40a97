package com.belneza.RADialer;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;

import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.belneza.RADialer.contact.ContactItem;
import com.belneza.RADialer.contact.ContactManager;
import com.belneza.RADialer.util.RestClient;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads contact photos keyed by display name on a background HandlerThread. The cache and pending
 * maps are shared between the main thread and the loader thread, so both are ConcurrentHashMaps.
 */
public class ContactManagerLoaderByName implements Callback {

	/**
	 * Photo state moves NEEDED, then LOADING, then LOADED. status and location are drawable ids
	 * and newIM/newVM are View visibilities; when no contact matches they keep these defaults.
	 */
	private static class BitmapHolder {
		static final int LOADED = 2;
		static final int LOADING = 1;
		static final int NEEDED = 0;

		int state;
		SoftReference<Bitmap> bitmapRef;

		int status = R.drawable.img_nohope;
		int location = R.color.transparent;
		int newIM = View.GONE;
		int newVM = View.GONE;

	}

	private static final int MESSAGE_REQUEST_LOADING = 1;

	private static final int MESSAGE_PHOTOS_LOADED = 2;

	private static final String LOADER_THREAD_NAME = "ContactManagerLoaderById";

	private final int mDefaultResourceId = R.drawable.incomingcall_nopic;

	private final Context mContext;

	private final ConcurrentHashMap<String, BitmapHolder> mBitmapCache = new ConcurrentHashMap<String, BitmapHolder>();

	/**
	 * Keyed by view, so a recycled view keeps only its latest name and a later put replaces the
	 * earlier request.
	 */
	private final ConcurrentHashMap<ContactHolder, String> mPendingRequests = new ConcurrentHashMap<ContactHolder, String>();

	private boolean mPaused;

	private boolean mLoadingRequested;

	private LoaderThread mLoaderThread;

	private final Handler mMainThreadHandler = new Handler(this);
	
	String textName = "Jane Doe 12";

	public ContactManagerLoaderByName(Context context) {
		mContext = context;
	}

	/**
	 * An empty name shows the default photo and drops any pending request for this view, so a late
	 * load cannot overwrite it.
	 */
	public void loadPhoto(ContactHolder view, String displayName) {
		if(TextUtils.isEmpty(displayName)) {
			this.setDefaultView(view);
			mPendingRequests.remove(view);
		} else {
			boolean loaded = loadCachedPhoto(view, displayName);

			if (loaded) {
				mPendingRequests.remove(view);
			} else {
				mPendingRequests.put(view, displayName);
				if (!mPaused) {
					// Send a request to start loading photos
					requestLoading();
				}
			}
		}
	}

	/**
	 * Returns true only for a LOADED entry whose bitmap, if any, is still held. Any other entry
	 * shows the default photo and is set back to NEEDED so the loader thread picks it up.
	 */
	private boolean loadCachedPhoto(ContactHolder view, String displayName) {
		BitmapHolder holder = mBitmapCache.get(displayName);
		if (holder == null) {
			holder = new BitmapHolder();
			setImageLoader(holder, displayName);
			mBitmapCache.put(displayName, holder);
		} else if (holder.state == BitmapHolder.LOADED
				&& (holder.bitmapRef == null || holder.bitmapRef.get() != null)) {
			setImageLoader(holder, displayName);
			// The bitmap has already been cached.
			// Let's just update the ImageView
			setView(view, holder);
			return true;
		}

		setDefaultView(view);
		holder.state = BitmapHolder.NEEDED;
		return false;
	}
	
	/**
	 * Refreshes the overlay fields from the contact manager on every call, so presence and message
	 * flags stay current even for cached photos.
	 */
	private void setImageLoader(BitmapHolder holder, String displayName) {
		ContactManager manager = RegisterService.getService().getContactManager();
		ContactItem contact = manager.findContactByName(displayName);
		if (contact != null) {
			holder.status = contact.getPeUIBuddy().stateImage();
			holder.location = contact.getPeUIBuddy().locImage();
			holder.newIM = contact.isNewIM() ? View.VISIBLE : View.GONE;
			holder.newVM = contact.isVoiceMail() ? View.VISIBLE : View.GONE;
		}
	}

	/**
	 * Stops loading images, kills the image loader thread and clears all
	 * caches.
	 */
	public void stop() {
		pause();
		if (mLoaderThread != null) {
			mLoaderThread.quit();
			mLoaderThread = null;
		}
		mPendingRequests.clear();
		mBitmapCache.clear();
	}

	/**
	 * Clears all pending requests and caches.
	 */
	public void clear() {
		mPendingRequests.clear();
		mBitmapCache.clear();
	}

	public void pause() {
		mPaused = true;
	}

	/**
	 * Resumes loading thumbnails into image views.
	 */
	public void resume() {
		mPaused = false;
		if (!mPendingRequests.isEmpty()) {
			requestLoading();
		}
	}

	/**
	 * Sends a message to this thread to load requested photos.
	 */
	private void requestLoading() {
		if (!mLoadingRequested) {
			mLoadingRequested = true;
			mMainThreadHandler.sendEmptyMessage(MESSAGE_REQUEST_LOADING);
		}
	}

	/**
	 * Processes requests on the main thread.
	 */
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case MESSAGE_REQUEST_LOADING: {
			// Cleared first so that calls made while handling can queue another round.
			mLoadingRequested = false;
			if (!mPaused) {
				// The thread is created lazily on the main thread.
				if (mLoaderThread == null) {
					mLoaderThread = new LoaderThread(
							mContext.getContentResolver());
					mLoaderThread.start();
				}

				mLoaderThread.requestLoading();
			}
			return true;
		}

		case MESSAGE_PHOTOS_LOADED: {
			// While paused, results stay in the cache; resume re-requests loading if anything is
			// still pending.
			if (!mPaused) {
				processLoadedImages();
			}
			return true;
		}
		}
		return false;
	}

	/**
	 * Views whose photo is now LOADED are removed. Anything left starts another loading round, so
	 * this repeats until every pending view is served.
	 */
	private void processLoadedImages() {
		Iterator<ContactHolder> iterator = mPendingRequests.keySet().iterator();
		while (iterator.hasNext()) {
			ContactHolder holder = iterator.next();
			String displayName = mPendingRequests.get(holder);
			boolean loaded = loadCachedPhoto(holder, displayName);
			if (loaded) {
				iterator.remove();
			}
		}

		if (!mPendingRequests.isEmpty()) {
			requestLoading();
		}
	}

	/**
	 * Stores the supplied bitmap in cache.
	 */
	private void cacheBitmap(String displayName, InputStream is) {
		if (mPaused) {
			RestClient.closeQuietly(is);
			return;
		}
		BitmapHolder holder = new BitmapHolder();
		holder.state = BitmapHolder.LOADED;
		ContactManager manager = RegisterService.getService().getContactManager();
		ContactItem contact = manager.findContactByName(displayName);
		if (contact != null) {
			holder.status = contact.getPeUIBuddy().stateImage();
			holder.location = contact.getPeUIBuddy().locImage();
			holder.newIM = contact.isNewIM() ? View.VISIBLE : View.GONE;
			holder.newVM = contact.isVoiceMail() ? View.VISIBLE : View.GONE;
		}
		
		if (is != null) {
			Bitmap bitmap = BitmapFactoryInstrumentation.decodeStream(is);
			RestClient.closeQuietly(is);
			// The soft reference lets the GC reclaim the bitmap; setView handles a cleared
			// reference.
			holder.bitmapRef = new SoftReference<Bitmap>(bitmap);
		}
		
		mBitmapCache.put(displayName, holder);
	}

	/**
	 * Populates the lists of display names whose photos need to be loaded
	 * for this batch.
	 */
	private void obtainContactIdsToLoad(ArrayList<String> contactIds,
			ArrayList<String> contactIdsAsStrings) {
		contactIds.clear();
		contactIdsAsStrings.clear();
		Iterator<String> iterator = mPendingRequests.values().iterator();
		while (iterator.hasNext()) {
			String name = iterator.next();
			BitmapHolder holder = mBitmapCache.get(name);
			if (holder != null && holder.state == BitmapHolder.NEEDED) {
				holder.state = BitmapHolder.LOADING;
				contactIds.add(name);
				contactIdsAsStrings.add(name);
			}
		}
	}

	/**
	 * The thread that performs loading of photos from the database.
	 */
	private class LoaderThread extends HandlerThread implements Callback {
		private final ContentResolver mResolver;
		private Handler mLoaderThreadHandler;
		private final StringBuilder mStringBuilder = new StringBuilder();
		private final ArrayList<String> mContactIds = new ArrayList<String>();
		private final ArrayList<String> mContactIdsAsStrings = new ArrayList<String>();

		public LoaderThread(ContentResolver resolver) {
			super(LOADER_THREAD_NAME);
			mResolver = resolver;
		}

		/**
		 * Sends a message to this thread to load requested photos.
		 */
		public void requestLoading() {
			// getLooper blocks until the thread's looper exists, so the handler is created on
			// first use.
			if (mLoaderThreadHandler == null) {
				mLoaderThreadHandler = new Handler(getLooper(), this);
			}
			mLoaderThreadHandler.sendEmptyMessage(0);
		}

		/**
		 * Receives the above message, loads photos and then sends a message
		 * to the main thread to process them.
		 */
		public boolean handleMessage(Message msg) {
			loadPhotosFromDatabase();
			// The main thread is notified even when nothing was loaded.
			mMainThreadHandler.sendEmptyMessage(MESSAGE_PHOTOS_LOADED);
			return true;
		}

		private void loadPhotosFromDatabase() {
			obtainContactIdsToLoad(mContactIds, mContactIdsAsStrings);
			int count = mContactIds.size();
			if (count == 0) {
				return;
			}

			for (int i = 0; i < count; i++) {
				String name = mContactIds.get(i);
				// -1 means no match; loadContactPhoto then returns null.
				Long contactId = getContactIdByDisplayName(name);
				cacheBitmap(name, loadContactPhoto(contactId));
			}
		}
		
		private InputStream loadContactPhoto(long contactId) {
			if(contactId == -1)
				return null;
			
			Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
			return ContactsContract.Contacts.openContactPhotoInputStream(mResolver, uri);
		}
		
	}
	
	private void setDefaultView(ContactHolder holder) {
		holder.photoHolder.qcbContactPhoto
				.setImageResource(R.drawable.incomingcall_nopic);
	}
	
	private void setView(ContactHolder holder, BitmapHolder bitmapHolder) {
		holder.photoHolder.imgStatus.setBackgroundResource(bitmapHolder.status);
		holder.photoHolder.imgLocation.setBackgroundResource(bitmapHolder.location);
		holder.photoHolder.imgNewMessage.setVisibility(bitmapHolder.newIM);
		holder.photoHolder.imNewVoiceMail.setVisibility(bitmapHolder.newVM);
		
		if (bitmapHolder.bitmapRef == null) {
			holder.photoHolder.qcbContactPhoto
					.setImageResource(mDefaultResourceId);
		} else {
			Bitmap bitmap = bitmapHolder.bitmapRef.get();
			if (bitmap != null) {
				holder.photoHolder.qcbContactPhoto.setImageBitmap(bitmap);
			} else {
				// The bitmap was reclaimed; the default resource is shown and the next call
				// reloads the photo.
				holder.photoHolder.qcbContactPhoto
						.setImageResource(mDefaultResourceId);
			}
		}
	}
	
	/**
	 * Runs on the loader thread. The whole name is matched, ignoring case, and the first matching
	 * row wins. Returns -1 for an empty name, no match or a null cursor.
	 */
	private Long getContactIdByDisplayName(String displayName) {
		Long contactId = -1l;
		if(TextUtils.isEmpty(displayName))
			return contactId;
		String selection = ContactsContract.Contacts.DISPLAY_NAME + " = ? COLLATE NOCASE ";

		ContentResolver cr = mContext.getContentResolver();
		Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
				new String[] { ContactsContract.Contacts._ID }, selection,
				new String[] { displayName }, null);

		if (cur != null) {
			if (cur.moveToFirst()) {
				contactId = cur.getLong(0);
			}
			cur.close();
		}
		return contactId;
	}
}
