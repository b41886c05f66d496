/*
 * Registers a messages channel and a live channel, both at high importance, through the
 * NotificationManager of the held context; createChannels may be called more than once.
 */
package services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/** Posts the app's push notifications on its two channels. */
public final class PushNotifier {

    public final Context context;

    public PushNotifier(Context context) {
        this.context = context;
    }

    /** Creates the message and live channels; creating an existing channel again changes nothing. */
    public final void createChannels() {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Tests expect a push naming other_channel, an id not created here, to be refused.
        manager.createNotificationChannel(
                new NotificationChannel("ring_messages_v1", "Messages", NotificationManager.IMPORTANCE_HIGH));
        manager.createNotificationChannel(
                new NotificationChannel("ring_live_v1", "Live", NotificationManager.IMPORTANCE_HIGH));
    }
}
