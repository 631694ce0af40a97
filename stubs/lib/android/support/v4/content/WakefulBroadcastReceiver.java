// Stand-in for the support library's WakefulBroadcastReceiver, which the support-v4 r7 jar on
// Maven Central does not have yet: a receiver that starts a service while holding a partial wake
// lock, which the service releases when its work is done.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import java.util.HashMap;
import java.util.Map;

public abstract class WakefulBroadcastReceiver extends BroadcastReceiver {

    private static final String EXTRA_WAKE_LOCK_ID =
            "android.support.v4.content.WakefulBroadcastReceiver.WAKE_LOCK_ID";
    /** The lock is released after this long even if the service never completes the intent. */
    private static final long WAKE_LOCK_TIMEOUT_MS = 60 * 1000;

    private static final Map<Integer, PowerManager.WakeLock> wakeLocks =
            new HashMap<Integer, PowerManager.WakeLock>();
    private static int nextId = 1;

    /**
     * Starts the service named by the intent, holding a partial wake lock until the service calls
     * completeWakefulIntent with the same intent. Returns null, holding no lock, when no service
     * matches.
     */
    public static ComponentName startWakefulService(Context context, Intent intent) {
        PowerManager.WakeLock lock;
        int id;
        synchronized (wakeLocks) {
            id = nextId++;
            if (nextId <= 0) {
                nextId = 1;
            }
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            lock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wakeful:" + id);
            lock.setReferenceCounted(false);
            wakeLocks.put(id, lock);
        }
        // Taken before the service starts, so a service that finishes at once still finds it.
        intent.putExtra(EXTRA_WAKE_LOCK_ID, id);
        lock.acquire(WAKE_LOCK_TIMEOUT_MS);
        ComponentName started = context.startService(intent);
        if (started == null) {
            completeWakefulIntent(intent);
        }
        return started;
    }

    /**
     * Releases the wake lock taken for an intent passed to startWakefulService. Returns false when
     * the intent carries no such lock, or its lock was already released.
     */
    public static boolean completeWakefulIntent(Intent intent) {
        int id = intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
        if (id == 0) {
            return false;
        }
        PowerManager.WakeLock lock;
        synchronized (wakeLocks) {
            lock = wakeLocks.remove(id);
        }
        if (lock == null) {
            return false;
        }
        if (lock.isHeld()) {
            lock.release();
        }
        return true;
    }
}
