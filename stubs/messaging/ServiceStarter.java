// Stand-in for the messaging SDK's service starter (the messaging SDK is not served).
package messaging;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.ArrayDeque;

public final class ServiceStarter {
    private static final ServiceStarter INSTANCE = new ServiceStarter();

    /** Intents waiting for the service. */
    public final ArrayDeque<Intent> messagingEvents = new ArrayDeque<>();

    /** The resolved service class name, null until resolved. */
    public String serviceClassName;

    public static ServiceStarter getInstance() {
        return INSTANCE;
    }

    /** Whether the app holds WAKE_LOCK. */
    public boolean hasWakeLockPermission(Context context) {
        return context.checkCallingOrSelfPermission("android.permission.WAKE_LOCK")
                == PackageManager.PERMISSION_GRANTED;
    }
}
