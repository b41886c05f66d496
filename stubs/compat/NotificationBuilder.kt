// Stand-in for the support library's notification builder, whose members the code names differently.
package compat

import android.app.Notification
import android.app.PendingIntent
import android.content.Context

/**
 * Collects notification fields as plain properties and passes them to the platform
 * Notification.Builder in build(); only setAutoCancel chains, unlike the support library's
 * builder, whose setters all return the builder.
 */
class NotificationBuilder(val context: Context, val channelId: String?) {
    val notification = Notification()
    var contentTitle: CharSequence? = null
    var contentText: CharSequence? = null
    var priority = 0
    var visibility = 0
    var contentIntent: PendingIntent? = null
    private var autoCancel = false

    fun setAutoCancel(autoCancel: Boolean) = apply { this.autoCancel = autoCancel }

    @Suppress("DEPRECATION")
    fun build(): Notification = Notification.Builder(context, channelId)
        .setSmallIcon(notification.icon)
        .setContentTitle(contentTitle)
        .setContentText(contentText)
        .setPriority(priority)
        .setVisibility(visibility)
        .setAutoCancel(autoCancel)
        .setContentIntent(contentIntent)
        .build()

    companion object {
        private const val MAX_CHARSEQUENCE_LENGTH = 5 * 1024

        @JvmStatic
        fun limitLength(text: CharSequence?): CharSequence? =
            if (text != null && text.length > MAX_CHARSEQUENCE_LENGTH) text.subSequence(0, MAX_CHARSEQUENCE_LENGTH) else text
    }
}
