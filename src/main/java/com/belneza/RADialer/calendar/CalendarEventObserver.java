/*
 * Forwards changes under the calendar instances URI to CalendarEventManager.onChange. The
 * manager's onStart and onStop call onStart and onStop here, which register and unregister with
 * the ContentResolver, and the first registration starts an initial refresh. The registered flag,
 * checked under the object's lock, keeps registration single.
 */
package com.belneza.RADialer.calendar;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.belneza.RADialer.calendar.internal.CalendarConstants;

public class CalendarEventObserver extends ContentObserver
{
	private final static String TAG = "CalendarEventObserver";
    private Context mContext;
    private CalendarEventManager mCalManager;
    private boolean mRegistered;

    public CalendarEventObserver(CalendarEventManager manager, Context context) {
        // new Handler() binds to the calling thread's Looper, so change callbacks run on that
        // thread and the caller needs a Looper.
        this(manager, context, new Handler());
    }

    public CalendarEventObserver(CalendarEventManager manager, Context context, Handler handler) {
        super(handler);
        mCalManager = manager;
        mContext = context;
    }

    @Override
    public boolean deliverSelfNotifications() {
        return false;
    }

    @Override
    public void onChange(boolean selfChange) {
        // Older callbacks carry no URI; null reaches the manager as a full refresh.
        onChange(selfChange, null);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        // Changes this observer caused itself are ignored.
        if (selfChange) {
            Log.d(TAG, "onChange() - Ignoring self change" );
            return;
        }

        if (mCalManager != null) {
            Log.d(TAG, "onChange() - uri= " + uri );
            mCalManager.onChange(uri);
        }
    }

    synchronized void onStart() {
        if (!mRegistered) {
			Log.d(TAG, "onStart() - Monitoring uri= " + CalendarConstants.Instances_CONTENT_URI);
            ContentResolver cr = mContext.getContentResolver();
            cr.registerContentObserver(
                    CalendarConstants.Instances_CONTENT_URI,
                    true, this);
            mRegistered = true;
            // Runs only when registration actually happens, so restarting an already started
            // observer does not refresh again.
            mCalManager.onChange(null);     // Initial Refresh
        }
    }

    synchronized void onStop() {
        if (mRegistered) {
        	Log.d(TAG, "onStop() - " );
            ContentResolver cr = mContext.getContentResolver();
            cr.unregisterContentObserver(this);
            mRegistered = false;
        }
    }

}
