/*
 * Keeps the reply of a permission request until the system reports the outcome: a request stores
 * its reply in bluetoothResult or mediaResult, a media request also records requestedPermissions,
 * and onRequestPermissionsResult answers the stored reply by request code and then clears it so a
 * new request can be made.
 */
package com.ringlivepro.ring_live_pro

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import app.platform.ChannelHandler
import app.platform.PendingReply
import natural.camera.ComponentFactory

/** The app's single activity; the host sends its native calls to [channelHandler]. */
class MainActivity : Activity() {
    val notifications = lazy(ComponentFactory(this, 2))
    val updates = lazy(ComponentFactory(this, 1))
    val cameraFilter = lazy(ComponentFactory(this, 0))

    var bluetoothResult: PendingReply? = null
    var mediaResult: PendingReply? = null
    var requestedPermissions: Array<String> = emptyArray()
    val bluetoothRequestCode = 7101
    val mediaRequestCode = 7102

    val channelHandler = ChannelHandler(this, 0)

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            bluetoothRequestCode -> {
                // Answers from checkSelfPermission, not from grantResults, so a grant made by any
                // route counts.
                bluetoothResult?.success(granted(Manifest.permission.BLUETOOTH_CONNECT))
                bluetoothResult = null
            }
            mediaRequestCode -> {
                // True only when every requested permission is now granted; an empty array answers
                // true.
                mediaResult?.success(requestedPermissions.all { granted(it) })
                mediaResult = null
            }
        }
    }

    private fun granted(permission: String) = checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
}
