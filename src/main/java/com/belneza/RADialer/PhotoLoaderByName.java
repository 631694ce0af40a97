package com.belneza.RADialer;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;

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
 * Loads small contact photos from the Contacts content provider, looked up by display name, and caches them.
 */
public class PhotoLoaderByName implements Handler.Callback {
    private static final String LOADER_THREAD_NAME = "ContactManagerLoaderById";

    /**
     * Type of message sent by the UI thread to itself to indicate that some photos need to be loaded.
     */
    private static final int MESSAGE_REQUEST_LOADING = 1;

    /**
     * Type of message sent by the loader thread to indicate that some photos have been loaded.
     */
    private static final int MESSAGE_PHOTOS_LOADED = 2;

    /**
     * A map from photo holder to the display name whose photo it should show. The map keeps track of the pending
     * requests and ensures that only the latest request is used to load a photo into a given holder.
     */
    private final ConcurrentHashMap<PhotoHolder, String> mPendingRequests = new ConcurrentHashMap<>();

    /**
     * Handler for messages sent to the UI thread.
     */
    private final Handler mMainThreadHandler = new Handler(this);

    /** Thread responsible for loading photos from the database. Created upon the first request. */
    private LoaderThread mLoaderThread;
    private boolean mLoadingRequested;
    private boolean mPaused;

    /** A soft cache for photos. */
    private final ConcurrentHashMap<String, BitmapHolder> mBitmapCache = new ConcurrentHashMap<String, BitmapHolder>();

    /** Resource id of the default picture for contact_item */
    private final int mDefaultResourceId = R.drawable.incomingcall_nopic;

    private final Context mContext;

    /**
     * Not read anywhere in this class.
     */
    String textName = "Sample Contact 12";

    public PhotoLoaderByName(Context context) {
        mContext = context;
    }

    /**
     * Load a photo into the provided holder. If the photo is already cached, it is displayed immediately. Otherwise
     * a request is sent to load the photo from the database.
     */
    public void loadPhoto(PhotoHolder view, String displayName) {
        // A null or empty name means no contact. Show the default picture and drop any earlier
        // request so a late load cannot overwrite it.
        if (TextUtils.isEmpty(displayName)) {
            // No photo is needed
            setDefaultView(view);
            mPendingRequests.remove(view);
        } else {
            boolean loaded = loadCachedPhoto(view, displayName);
            if (loaded) {
                mPendingRequests.remove(view);
            } else {
                // Replacing the holder's entry lets the newest name win when a view is reused
                // before its earlier load finishes.
                mPendingRequests.put(view, displayName);
                if (!mPaused) {
                    // Send a request to start loading photos
                    requestLoading();
                }
            }
        }
    }

    /**
     * Checks if the photo is present in cache. If so, sets the photo on the view.
     *
     * @return false if the photo needs to be (re)loaded from the provider.
     */
    private boolean loadCachedPhoto(PhotoHolder view, String displayName) {
        // Cache keys are display names, so contacts with the same name share one entry. A LOADING
        // entry is reset to NEEDED and may be queued again.
        BitmapHolder holder = mBitmapCache.get(displayName);
        if (holder == null) {
            holder = new BitmapHolder();
            setImageLoader(holder, displayName);
            mBitmapCache.put(displayName, holder);
        } else if (holder.state == BitmapHolder.LOADED
                && (holder.bitmapRef == null || holder.bitmapRef.get() != null)) {
            // Status and location are refreshed on every cache hit, because presence can change
            // while the bitmap stays cached.
            setImageLoader(holder, displayName);
            setView(view, holder);
            return true;
        }
        setDefaultView(view);
        holder.state = BitmapHolder.NEEDED;
        return false;
    }

    private void setImageLoader(BitmapHolder holder, String displayName) {
        ContactManager contactManager = RegisterService.getService().getContactManager();
        // Copies status and location for the first contact the manager matches by name. No match
        // keeps the defaults.
        ContactItem item = contactManager.findContactByName(displayName);
        if (item != null) {
            holder.status = item.getPeUIBuddy().stateImage();
            holder.location = item.getPeUIBuddy().locImage();
        }
    }

    /** Stops loading images, kills the image loader thread and clears all caches. */
    public void stop() {
        // Pausing first makes cacheBitmap and processLoadedImages drop any results still in
        // flight.
        pause();

        if (mLoaderThread != null) {
            // Quitting the looper discards queued loader messages. A later request creates a fresh
            // thread.
            mLoaderThread.quit();
            mLoaderThread = null;
        }

        mPendingRequests.clear();
        mBitmapCache.clear();
    }

    /**
     * Unlike stop(), this keeps the loader thread and the paused flag.
     */
    public void clear() {
        mPendingRequests.clear();
        mBitmapCache.clear();
    }

    /**
     * Temporarily stops loading photos from the database.
     */
    public void pause() {
        mPaused = true;
    }

    /**
     * Resumes loading photos from the database.
     */
    public void resume() {
        mPaused = false;
        if (!mPendingRequests.isEmpty()) {
            requestLoading();
        }
    }

    /** Sends a message to this thread to load requested photos. */
    private void requestLoading() {
        // At most one MESSAGE_REQUEST_LOADING is queued at a time.
        if (!mLoadingRequested) {
            mLoadingRequested = true;
            mMainThreadHandler.sendEmptyMessage(MESSAGE_REQUEST_LOADING);
        }
    }

    /**
     * Processes requests on the main thread.
     */
    @Override
    public boolean handleMessage(Message msg) {

        switch (msg.what) {
            case MESSAGE_REQUEST_LOADING: {
                // Cleared before the work runs, so a request made during this pass queues a new
                // message.
                mLoadingRequested = false;
                if (!mPaused) {
                    if (mLoaderThread == null) {
                        mLoaderThread = new LoaderThread(mContext.getContentResolver());
                        mLoaderThread.start();
                    }

                    mLoaderThread.requestLoading();
                }
                return true;
            }

            case MESSAGE_PHOTOS_LOADED: {
                if (!mPaused) {
                    processLoadedImages();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Goes over pending loading requests and displays loaded photos. If some of the photos still haven't been loaded,
     * sends another request for image loading.
     */
    private void processLoadedImages() {
        // ConcurrentHashMap iterators tolerate concurrent updates, so removal during the loop does
        // not throw.
        Iterator<PhotoHolder> itr = mPendingRequests.keySet().iterator();
        while (itr.hasNext()) {
            final PhotoHolder view = itr.next();
            final String displayName = mPendingRequests.get(view);
            // Every entry not yet LOADED is set back to NEEDED, so the next round reloads it.
            boolean loaded = loadCachedPhoto(view, displayName);
            if (loaded) {
                itr.remove();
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
        // Runs on the loader thread. A result that finishes after pause() is discarded, and its
        // entry stays LOADING.
        if (mPaused) {
            RestClient.closeQuietly(is);
            return;
        }
        BitmapHolder holder = new BitmapHolder();
        holder.state = BitmapHolder.LOADED;
        ContactManager contactManager = RegisterService.getService().getContactManager();
        ContactItem item = contactManager.findContactByName(displayName);
        if (item != null) {
            holder.status = item.getPeUIBuddy().stateImage();
            holder.location = item.getPeUIBuddy().locImage();
        }

        // A null stream still caches a LOADED entry with no bitmap, so the default picture is
        // shown and no reload follows.
        if (is != null) {
            try {
                final Bitmap photo = BitmapFactoryInstrumentation.decodeStream(is);
                holder.bitmapRef = new SoftReference<Bitmap>(photo);
            } finally {
                RestClient.closeQuietly(is);
            }
        }
        mBitmapCache.put(displayName, holder);
    }

    private void obtainContactIdsToLoad(ArrayList<String> photoIds, ArrayList<String> photoIdsAsStrings) {
        photoIds.clear();
        photoIdsAsStrings.clear();
        // Collects each pending name whose entry is NEEDED and marks it LOADING. A shared name is
        // collected once, and both lists receive the same name.
        for (String id : mPendingRequests.values()) {
            BitmapHolder holder = mBitmapCache.get(id);
            if (holder != null && holder.state == BitmapHolder.NEEDED) {
                holder.state = BitmapHolder.LOADING;
                photoIds.add(id);
                photoIdsAsStrings.add(id);
            }
        }
    }

    private void setDefaultView(PhotoHolder view) {
        view.qcbContactPhoto.setImageResource(mDefaultResourceId);
    }

    private void setView(PhotoHolder view, BitmapHolder holder) {
        view.imgStatus.setBackgroundResource(holder.status);
        view.imgLocation.setBackgroundResource(holder.location);

        if (holder.bitmapRef == null) {
            // No photo is needed
            view.qcbContactPhoto.setImageResource(mDefaultResourceId);
        } else {
            Bitmap photo = holder.bitmapRef.get();
            if (photo != null) {
                view.qcbContactPhoto.setImageBitmap(photo);
            } else {
                // The bitmap was reclaimed. The default picture is shown and the next call
                // reloads the photo.
                view.qcbContactPhoto.setImageResource(mDefaultResourceId);
            }
        }
    }

    /**
     * Maintains the state of a particular photo.
     */
    private static class BitmapHolder {
        private static final int NEEDED = 0;
        private static final int LOADING = 1;
        private static final int LOADED = 2;

        int state;

        SoftReference<Bitmap> bitmapRef;

        int status = R.drawable.img_nohope;

        int location = R.color.transparent;
    }

    /**
     * The thread that performs loading of photos from the database.
     */
    private class LoaderThread extends HandlerThread implements Handler.Callback {
        private final StringBuilder mStringBuilder = new StringBuilder();
        private final ArrayList<String> mContactIds = new ArrayList<>();
        private final ArrayList<String> mContactIdsAsStrings = new ArrayList<>();
        private final ContentResolver mResolver;
        private Handler mLoaderThreadHandler;

        public LoaderThread(ContentResolver resolver) {
            super(LOADER_THREAD_NAME);
            mResolver = resolver;
        }

        /**
         * Sends a message to this thread to load requested photos.
         */
        public void requestLoading() {
            if (mLoaderThreadHandler == null) {
                mLoaderThreadHandler = new Handler(getLooper(), this);
            }
            mLoaderThreadHandler.sendEmptyMessage(0);
        }

        /**
         * Receives the above message, loads photos and then sends a message to the main thread to process them.
         */
        @Override
        public boolean handleMessage(Message msg) {
            loadPhotosFromDatabase();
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
                // Each name costs one extra provider query on the loader thread to resolve its
                // contact id.
                Long id = getContactIdByDisplayName(name);
                InputStream is = loadContactPhoto(id);
                cacheBitmap(name, is);
            }
        }

        private InputStream loadContactPhoto(Long contactId) {
            InputStream is = null;
            // Only a null id skips the provider. The -1 returned for an unmatched name is still
            // queried.
            if (contactId != null) {
                Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
                is = ContactsContract.Contacts.openContactPhotoInputStream(mResolver, uri);
            }
            return is;
        }
    }

    /** Looks up the contact id of the first contact whose display name matches, or -1 if none does. */
    private Long getContactIdByDisplayName(String displayName) {
        // Returns -1 when the name is empty or no contact matches.
        Long result = -1L;
        if (!TextUtils.isEmpty(displayName)) {
            // The name is bound as a query argument rather than spliced into the SQL and is
            // matched whole, ignoring case as LIKE did, with no wildcards.
            String selection = ContactsContract.Contacts.DISPLAY_NAME + " = ? COLLATE NOCASE ";
            Cursor cur = mContext.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, new String[] {
                ContactsContract.Contacts._ID
            }, selection, new String[] {
                displayName
            }, null);

            if (cur != null) {
                // When several contacts match, only the first row is used.
                if (cur.moveToFirst()) {
                    result = cur.getLong(0);
                }
                // The cursor is closed whether or not a row was found.
                cur.close();
            }
        }

        return result;
    }
}
