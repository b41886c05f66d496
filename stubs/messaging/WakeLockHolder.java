// Stand-in for the messaging SDK's wakeful service start (the messaging SDK is not served).
package messaging;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public final class WakeLockHolder {
    /** Starts the service while a partial wake lock is held for it. */
    public static ComponentName startWakefulService(Context context, Intent intent) {
        PowerManager.WakeLock lock = context.getSystemService(PowerManager.class)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wake:" + intent.getAction());
        lock.acquire(60_000L);
        ComponentName name = context.startService(intent);
        if (name == null) {
            lock.release();
        }
        return name;
    }
}
