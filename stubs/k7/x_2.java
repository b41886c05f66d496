// Stand-in for the messaging SDK's obfuscated service starter (the messaging SDK is not served).
package k7;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayDeque;

public final class x_2 {
    private static final x_2 INSTANCE = new x_2();

    /** Intents waiting for the service. */
    public final Object e = new ArrayDeque<>();

    /** The resolved service class name, null until resolved. */
    public Object b;

    public static x_2 i() {
        return INSTANCE;
    }

    /** Whether the app holds WAKE_LOCK. */
    public boolean m(Context context) {
        return context.checkCallingOrSelfPermission("android.permission.WAKE_LOCK")
                == PackageManager.PERMISSION_GRANTED;
    }
}
