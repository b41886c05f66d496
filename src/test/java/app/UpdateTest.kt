/*
 * Robolectric tests of MainActivity's update calls made through activity.call: metadata checks,
 * the download with its checksum and version checks, the install hand-off, update info and link
 * opening. Once per class, serve starts an HTTPS server on a free local port. The server answers a
 * fixed 40,000-byte APK under /downloads/, and its self-signed app.example certificate becomes the
 * default trust for HttpsURLConnection. Download answers arrive later, so tests wait in await,
 * which also runs the main looper. JUnit makes a new instance for each test, so each test gets a
 * fresh activity and updater.
 */
package app

import android.content.Intent
import android.content.pm.Signature
import android.os.Looper
import com.ringlivepro.ring_live_pro.MainActivity
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import natural.camera.UpdateManager
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.KeyStore
import java.security.MessageDigest
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

// The JDK serves and checks TLS here; Conscrypt in the sandbox cannot read the JDK's curve list.
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * A getter, so each read returns the activity's current updates value.
     */
    private val updater get() = activity.updates.value as UpdateManager

    private fun call(method: String, arguments: Map<String, Any?> = emptyMap()) = activity.call(method, arguments)

    /**
     * The defaults make a release that succeeds: the APK's own hash, versionCode 2 against the
     * installed 1, and the path the server answers with 200.
     */
    private fun download(sha256: String = hex(APK), versionCode: Long = 2, path: String = "/downloads/app.apk") = call(
        "downloadUpdate",
        mapOf("url" to "https://app.example:${server.address.port}$path", "sha256" to sha256, "versionCode" to versionCode),
    )

    /**
     * Polls every 10 ms for up to 20 seconds and idles the main looper so that posted results are
     * delivered; the assert fails on a timeout and on a second answer alike.
     */
    private fun Answer.await() = apply {
        val end = System.currentTimeMillis() + 20_000
        while (answered == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(1, answered)
    }

    @Test
    fun downloadVerifiesAndInstallOpensTheInstaller() {
        assertEquals("Download the update first", call("installUpdate").message)
        assertEquals(true, download().await().value)
        assertEquals(mapOf("receivedBytes" to APK.size.toLong(), "totalBytes" to APK.size.toLong(), "phase" to "downloaded"), call("updateDownloadStatus").value)
        assertTrue(updater.apkFile().readBytes().contentEquals(APK))

        // Without permission to install unknown apps, install answers false and opens that
        // settings screen instead of the installer.
        assertEquals(false, call("installUpdate").value)
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).nextStartedActivity.action)
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        assertEquals(true, call("canInstallUpdates").value)
        assertEquals(true, call("installUpdate").value)
        val installer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        // The installer gets a content URI from the app's updates authority, not a file path.
        assertEquals("content://com.ringlivepro.ring_live_pro.updates/updates/update.apk", installer.dataString)
    }

    @Test
    fun mismatchedOrOldOrMissingReleasesFail() {
        val mismatch = download(sha256 = "0".repeat(64)).await()
        // A checksum failure deletes the file and leaves the phase failed, so install is still
        // refused at the end.
        assertEquals("checksum", mismatch.code)
        assertFalse(updater.apkFile().exists())
        assertEquals("failed", updater.phase)
        assertFalse(updater.downloaded)
        // versionCode 1 is not above the installed 1, so this gives version.
        assertEquals("version", download(versionCode = 1).await().code)
        assertEquals("download", download(path = "/downloads/missing.apk").await().code)
        assertEquals("Download the update first", call("installUpdate").message)
    }

    @Test
    fun invalidMetadataAndASecondDownloadAreRefused() {
        // These are refused at once, with no await: uppercase hex, a path outside /downloads/, and
        // a plain-http URL without versionCode all give invalid.
        assertEquals("invalid", download(sha256 = hex(APK).uppercase()).code)
        assertEquals("invalid", download(path = "/other/app.apk").code)
        assertEquals("invalid", call("downloadUpdate", mapOf("url" to "http://app.example/downloads/a.apk", "sha256" to hex(APK))).code)
        assertEquals("idle", updater.phase)

        val first = download()
        // The first download has not been awaited yet, so this second one finds it running.
        assertEquals("busy", download().code)
        assertEquals(true, first.await().value)
    }

    @Test
    fun updateInfoAndLinks() {
        val certificate = byteArrayOf(1, 2, 3)
        // Gives the package a three-byte signing certificate, whose SHA-256 updateInfo must
        // report.
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).signatures = arrayOf(Signature(certificate))
        assertEquals(
            mapOf("versionCode" to 1L, "supportsInAppUpdates" to true, "signingCertificateSha256" to hex(certificate)),
            call("updateInfo").value,
        )

        // A null code means the link was accepted and started as an activity; another host gives
        // url and starts nothing.
        assertNull(call("openUpdateLink", mapOf("url" to "https://play.google.com/store/apps")).code)
        assertEquals("https://play.google.com/store/apps", shadowOf(activity).nextStartedActivity.dataString)
        assertEquals("url", call("openUpdateLink", mapOf("url" to "https://elsewhere.example/")).code)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    companion object {
        /**
         * Each byte is its index times 31, cut to 8 bits: index 9 gives 279, stored as 23.
         */
        private val APK = ByteArray(40_000) { (it * 31).toByte() }
        private lateinit var server: HttpsServer

        /**
         * %02x shows a negative byte unsigned, so -1 gives ff and 32 bytes give 64 lowercase
         * characters.
         */
        fun hex(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        /** A local HTTPS server for app.example, with a self-signed certificate made by keytool now. */
        @BeforeClass
        @JvmStatic
        fun serve() {
            val dir = Files.createTempDirectory("update-tls").toFile()
            val store = File(dir, "server.p12")
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            // The SAN entry names app.example, the host in the download URLs, for hostname checks.
            val made = ProcessBuilder(
                keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=app.example", "-ext", "SAN=dns:app.example", "-storetype", "PKCS12",
                "-keystore", store.path, "-storepass", "changeit", "-keypass", "changeit",
            ).inheritIO().start().waitFor()
            assertEquals(0, made)
            val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "changeit".toCharArray()) } }
            val context = SSLContext.getInstance("TLS")
            // One keystore serves as both the server's key and the client's trust, so the
            // self-signed certificate is accepted.
            context.init(
                KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, "changeit".toCharArray()) }.keyManagers,
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }.trustManagers,
                null,
            )
            // Applies to every later HttpsURLConnection in this JVM that does not set its own
            // factory.
            HttpsURLConnection.setDefaultSSLSocketFactory(context.socketFactory)
            // Port 0 takes any free port, which download reads back through server.address.port.
            server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            server.httpsConfigurator = HttpsConfigurator(context)
            server.createContext("/downloads/") { exchange ->
                val found = exchange.requestURI.path == "/downloads/app.apk"
                // A length of -1 sends the 404 headers with no body.
                exchange.sendResponseHeaders(if (found) 200 else 404, if (found) APK.size.toLong() else -1)
                if (found) exchange.responseBody.write(APK)
                exchange.close()
            }
            server.start()
            dir.deleteRecursively()
        }

        @AfterClass
        @JvmStatic
        fun stop() = server.stop(0)
    }
}
