package com.belneza.RADialer;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.ContactsContract;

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
 * Loads small contact photos from the Contacts content provider, looked up by contact id, and caches them.
 */
public class PhotoLoaderById implements Handler.Callback {
    /**
     * Name of the background HandlerThread that runs the provider queries.
     */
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
     * A map from photo holder to the contact id whose photo it should show. The map keeps track of the pending
     * requests and ensures that only the latest request is used to load a photo into a given holder.
     */
    private final ConcurrentHashMap<PhotoHolder, Long> mPendingRequests = new ConcurrentHashMap<>();

    /**
     * Handler for messages sent to the UI thread.
     */
    private final Handler mMainThreadHandler = new Handler(this);

    /** Thread responsible for loading photos from the database. Created upon the first request. */
    private LoaderThread mLoaderThread;
    /**
     * True while a MESSAGE_REQUEST_LOADING is queued on the main thread, so repeated requests
     * collapse into one message until it is handled.
     */
    private boolean mLoadingRequested;
    /**
     * While true, no loader pass is started, and results that finish are neither cached nor shown.
     * Pending requests stay queued for resume().
     */
    private boolean mPaused;

    /** A soft cache for photos. */
    private final ConcurrentHashMap<Long, BitmapHolder> mBitmapCache = new ConcurrentHashMap<Long, BitmapHolder>();

    /** Resource id of the default picture for contact_item */
    private final int mDefaultResourceId = R.drawable.incomingcall_nopic;

    private final Context mContext;

    /**
     * The context supplies the ContentResolver when the loader thread is first created.
     */
    public PhotoLoaderById(Context context) {
        mContext = context;
    }

    /**
     * Load a photo into the provided holder. If the photo is already cached, it is displayed immediately. Otherwise
     * a request is sent to load the photo from the database.
     */
    public void loadPhoto(PhotoHolder view, long contactId) {
        // Id 0 means no contact. Show the default picture and drop any earlier request for this
        // holder so a late load cannot overwrite it.
        if (contactId == 0) {
            // No photo is needed
            setDefaultView(view);
            mPendingRequests.remove(view);
        } else {
            boolean loaded = loadCachedPhoto(view, contactId);
            if (loaded) {
                mPendingRequests.remove(view);
            } else {
                // Replacing the holder's entry lets the newest contact id win when a view is
                // reused before its earlier load finishes.
                mPendingRequests.put(view, contactId);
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
    private boolean loadCachedPhoto(PhotoHolder view, long contactId) {
        // A missing entry is created as NEEDED so the loader picks it up. An entry still LOADING
        // is also reset to NEEDED and may be queued again.
        BitmapHolder holder = mBitmapCache.get(contactId);
        if (holder == null) {
            holder = new BitmapHolder();
            // Fills the status and location icons now, so they are ready when the photo arrives.
            setImageLoader(holder, contactId);
            mBitmapCache.put(contactId, holder);
        } else if (holder.state == BitmapHolder.LOADED
                && (holder.bitmapRef == null || holder.bitmapRef.get() != null)) {
            // Status and location are refreshed on every cache hit, because presence can change
            // while the bitmap stays cached. A reclaimed bitmap falls through and is reloaded.
            setImageLoader(holder, contactId);
            setView(view, holder);
            return true;
        }
        // Until the photo is loaded the view shows the default picture. Its status and location
        // icons are left unchanged.
        setDefaultView(view);
        holder.state = BitmapHolder.NEEDED;
        return false;
    }

    /**
     * Copies the contact's status and location resources into the holder. An unknown id keeps the
     * BitmapHolder defaults.
     */
    private void setImageLoader(BitmapHolder holder, long contactId) {
        ContactManager contactManager = RegisterService.getService().getContactManager();
        ContactItem item = contactManager.findContactByContactId(contactId);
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
     * Unlike stop(), this keeps the loader thread and the paused flag. It only forgets requests
     * and cached photos.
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
        // Requests made while paused were only queued, so they are started here.
        if (!mPendingRequests.isEmpty()) {
            requestLoading();
        }
    }

    /** Sends a message to this thread to load requested photos. */
    private void requestLoading() {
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
                    // The thread is created on the first unpaused request and reused afterwards.
                    if (mLoaderThread == null) {
                        mLoaderThread = new LoaderThread(mContext.getContentResolver());
                        mLoaderThread.start();
                    }

                    mLoaderThread.requestLoading();
                }
                return true;
            }

            case MESSAGE_PHOTOS_LOADED: {
                // Results that arrive while paused stay in the cache. The holders are served after
                // resume().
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
        // ConcurrentHashMap iterators tolerate concurrent updates, so itr.remove() and put() from
        // the loader side do not throw here.
        Iterator<PhotoHolder> itr = mPendingRequests.keySet().iterator();
        while (itr.hasNext()) {
            final PhotoHolder view = itr.next();
            final long contactId = mPendingRequests.get(view);
            // Every entry not yet LOADED is set back to NEEDED here, so the next round reloads it.
            boolean loaded = loadCachedPhoto(view, contactId);
            if (loaded) {
                itr.remove();
            }
        }

        if (!mPendingRequests.isEmpty()) {
            // Cycles through the main thread until every pending holder has a loaded photo.
            requestLoading();
        }
    }

    /**
     * Stores the supplied bitmap in cache.
     */
    private void cacheBitmap(long contactId, InputStream is) {
        // Runs on the loader thread. A result that finishes after pause() is discarded, and its
        // entry stays LOADING.
        if (mPaused) {
            RestClient.closeQuietly(is);
            return;
        }
        // A fresh holder replaces the cache entry rather than changing the one the main thread
        // reads.
        BitmapHolder holder = new BitmapHolder();
        holder.state = BitmapHolder.LOADED;
        ContactManager contactManager = RegisterService.getService().getContactManager();
        ContactItem item = contactManager.findContactByContactId(contactId);
        if (item != null) {
            holder.status = item.getPeUIBuddy().stateImage();
            holder.location = item.getPeUIBuddy().locImage();
        }

        // A null stream (contact without a photo) still caches a LOADED entry with no bitmap, so
        // setView shows the default picture and no reload follows.
        if (is != null) {
            final Bitmap photo = BitmapFactoryInstrumentation.decodeStream(is);
            RestClient.closeQuietly(is);
            // A soft reference lets the system reclaim the bitmap under memory pressure. setView
            // handles a cleared reference.
            holder.bitmapRef = new SoftReference<Bitmap>(photo);
        }
        mBitmapCache.put(contactId, holder);
    }

    /**
     * Runs on the loader thread. Moves each pending id whose entry is NEEDED to LOADING and
     * collects it. An id shared by several holders is collected once.
     */
    private void obtainContactIdsToLoad(ArrayList<Long> photoIds, ArrayList<String> photoIdsAsStrings) {
        photoIds.clear();
        photoIdsAsStrings.clear();
        for (Long id : mPendingRequests.values()) {
            BitmapHolder holder = mBitmapCache.get(id);
            if (holder != null && holder.state == BitmapHolder.NEEDED) {
                holder.state = BitmapHolder.LOADING;
                photoIds.add(id);
                photoIdsAsStrings.add(id.toString());
            }
        }
    }

    private void setDefaultView(PhotoHolder view) {
        view.qcbContactPhoto.setImageResource(mDefaultResourceId);
    }

    private void setView(PhotoHolder view, BitmapHolder holder) {
        // Status and location backgrounds are applied even when no bitmap is available.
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
                // The bitmap was reclaimed. The default picture is shown.
                view.qcbContactPhoto.setImageResource(mDefaultResourceId);
            }
        }
    }

    /**
     * Maintains the state of a particular photo.
     */
    private static class BitmapHolder {
        /**
         * NEEDED means waiting for the loader, LOADING means taken by the loader thread, and
         * LOADED means a result (possibly without a bitmap) is cached.
         */
        private static final int NEEDED = 0;
        private static final int LOADING = 1;
        private static final int LOADED = 2;

        int state;

        SoftReference<Bitmap> bitmapRef;

        /**
         * These defaults apply when the contact manager has no matching contact.
         */
        int status = R.drawable.img_nohope;

        int location = R.color.transparent;
    }

    /**
     * The thread that performs loading of photos from the database.
     */
    private class LoaderThread extends HandlerThread implements Handler.Callback {
        private final StringBuilder mStringBuilder = new StringBuilder();
        private final ArrayList<Long> mContactIds = new ArrayList<>();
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
            // getLooper() waits until the thread's looper exists, so the handler can be created
            // right after start().
            if (mLoaderThreadHandler == null) {
                mLoaderThreadHandler = new Handler(getLooper(), this);
            }
            // One message runs one pass over all NEEDED entries. Extra messages simply find
            // nothing to load.
            mLoaderThreadHandler.sendEmptyMessage(0);
        }

        /**
         * Receives the above message, loads photos and then sends a message to the main thread to process them.
         */
        @Override
        public boolean handleMessage(Message msg) {
            loadPhotosFromDatabase();
            // Always notifies the main thread, even after an empty pass, so pending holders are
            // rechecked.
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
                Long contactId = mContactIds.get(i);
                InputStream is = loadContactPhoto(contactId);
                cacheBitmap(contactId, is);
            }
        }

        private InputStream loadContactPhoto(long contactId) {
            // The provider returns a null stream when the contact has no photo.
            Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
            InputStream is = ContactsContract.Contacts.openContactPhotoInputStream(mResolver, uri);
            return is;
        }
    }
}
