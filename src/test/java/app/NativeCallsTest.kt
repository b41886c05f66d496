/*
 * Drives MainActivity's channel calls one at a time through the Answer helper and checks their
 * visible effects. Notifications are posted and cleared. Permission requests wait for
 * onRequestPermissionsResult. The calls also cover the device key, the secure window flag, the
 * settings intent and the not-implemented answer for an unknown method. Permissions are granted
 * through the application shadow, which is what checkSelfPermission sees.
 */
package app

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.WindowManager
import com.ringlivepro.ring_live_pro.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NativeCallsTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val notifications = activity.getSystemService(NotificationManager::class.java)

    private fun call(method: String, arguments: Map<String, Any?> = emptyMap()) = activity.call(method, arguments)

    private fun grant(vararg permissions: String) = shadowOf(activity.application).grantPermissions(*permissions)

    /**
     * Every push uses eventID event-1, and the posted notification carries that value as its tag.
     */
    private fun push(channel: String, link: String) = call(
        "showPushNotification",
        mapOf("channelID" to channel, "link" to link, "eventID" to "event-1", "title" to "Ring", "body" to "Live now"),
    )

    @Test
    fun showPushNotificationPostsUnderTheEventIdAndClearRemovesIt() {
        grant(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals(true, push("ring_live_v1", "myapp://notification/live").value)
        val posted = shadowOf(notifications).allNotifications.single()
        assertEquals("Live now", shadowOf(posted).contentText)
        assertEquals("event-1", shadowOf(notifications).activeNotifications.single().tag)

        // clearPushNotifications answers null and removes every posted notification.
        assertNull(call("clearPushNotifications").value)
        assertTrue(shadowOf(notifications).allNotifications.isEmpty())
    }

    @Test
    fun showPushNotificationRefusesAForeignChannelLinkOrMissingPermission() {
        // Without POST_NOTIFICATIONS a push answers false. After the grant, an unknown channel or
        // a link that does not use the myapp scheme is still refused, and nothing is posted.
        assertEquals(false, push("ring_live_v1", "myapp://notification/live").value)
        grant(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals(false, push("other_channel", "myapp://notification/live").value)
        assertEquals(false, push("ring_messages_v1", "https://notification/live").value)
        assertTrue(shadowOf(notifications).allNotifications.isEmpty())
    }

    @Test
    fun bluetoothPermissionIsAnsweredWhenTheResultArrives() {
        // The first request stays unanswered until the result callback arrives, and a second
        // request made meanwhile answers false at once.
        val first = call("requestBluetoothAudioPermission")
        assertEquals(0, first.answered)
        assertEquals(false, call("requestBluetoothAudioPermission").value)
        grant(Manifest.permission.BLUETOOTH_CONNECT)
        // The result callback answers from the current grant, not from the grant array, and clears
        // bluetoothResult; once granted, a new request answers true at once.
        activity.onRequestPermissionsResult(activity.bluetoothRequestCode, arrayOf(Manifest.permission.BLUETOOTH_CONNECT), intArrayOf(0))
        assertEquals(true, first.value)
        assertNull(activity.bluetoothResult)
        assertEquals(true, call("requestBluetoothAudioPermission").value)
    }

    @Test
    fun mediaPermissionsAskOnceAndJudgeEverythingRequested() {
        grant(Manifest.permission.CAMERA)
        // With camera already granted the call answers true without asking. Asking for camera and
        // microphone then requests only RECORD_AUDIO, and a third call made while that is pending
        // fails with permission_busy.
        assertEquals(true, call("requestMediaPermissions", mapOf("camera" to true)).value)
        val first = call("requestMediaPermissions", mapOf("camera" to true, "microphone" to true))
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        assertEquals("permission_busy", call("requestMediaPermissions", mapOf("microphone" to true)).code)
        // A denial of -1 for the one permission asked makes the whole request answer false.
        activity.onRequestPermissionsResult(activity.mediaRequestCode, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(-1))
        assertEquals(false, first.value)
        assertNull(activity.mediaResult)
    }

    @Test
    fun deviceAndWindowCalls() {
        // getDeviceKey answers the android_id secure setting.
        Settings.Secure.putString(activity.contentResolver, "android_id", "device-42")
        assertEquals("device-42", call("getDeviceKey").value)
        assertEquals(false, call("requiresSoftwareVp8").value)

        assertEquals(true, call("setRoomScreenSecure", mapOf("secure" to true)).value)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        // A value that is not a boolean clears FLAG_SECURE, just as false would.
        call("setRoomScreenSecure", mapOf("secure" to "yes"))
        assertFalse(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)

        // openAppSettings starts the application details screen for this package's URI.
        call("openAppSettings")
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", opened.action)
        assertEquals("package:" + activity.packageName, opened.dataString)

        assertTrue(call("noSuchMethod").notImplemented)
    }
}
