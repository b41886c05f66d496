// Stand-in for the messaging SDK's obfuscated wakeful service start (the messaging SDK is not served).
package k7;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public final class g0_2 {
    /** Starts the service while a partial wake lock is held for it. */
    public static ComponentName l(Context context, Intent intent) {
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
