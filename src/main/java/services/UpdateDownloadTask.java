/*
 * Fetches a newer release into the updater's APK file, hashing the bytes as they are written, and
 * answers the stored reply. A release whose version code is not above the installed one is refused
 * before any download. A checksum mismatch or any exception deletes the file. The updater's
 * downloaded, phase, downloading, totalBytes and receivedBytes fields are updated along the way
 * for other code to read. The reply is always posted to the main looper, and each run answers it
 * exactly once.
 */
package services;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;

import javax.net.ssl.HttpsURLConnection;

import channel.CallResult;
import natural.camera.UpdateManager;
import support.ByteFormatter;

/** Downloads a release APK, verifies its SHA-256 and answers the stored reply once. */
public final class UpdateDownloadTask implements Runnable {

    public final UpdateManager updater;
    public final String url;
    public final String sha256;
    public final long versionCode;
    public final CallResult reply;

    public UpdateDownloadTask(UpdateManager updater, String url, String sha256, long versionCode, CallResult reply) {
        this.updater = updater;
        this.url = url;
        this.sha256 = sha256;
        this.versionCode = versionCode;
        this.reply = reply;
    }

    @Override
    public final void run() {
        File apk = updater.apkFile();
        // code stays null on success; each failure sets both code and message, and these decide
        // the answer below.
        String code = null;
        String message = null;
        try {
            long installed = updater.context.getPackageManager()
                    .getPackageInfo(updater.context.getPackageName(), 0).getLongVersionCode();
            // Example: versionCode 41 against an installed 41 answers the error version, and
            // nothing is downloaded.
            if (versionCode <= installed) {
                code = "version";
                message = "The release is not newer than the installed app";
            } else if (!download(apk).equals(sha256)) {
                apk.delete();
                code = "checksum";
                message = "The download does not match its SHA-256";
            }
        } catch (Exception e) {
            apk.delete();
            code = "download";
            // String.valueOf turns a null exception message into the text null instead of failing.
            message = String.valueOf(e.getMessage());
        }
        boolean ok = code == null;
        updater.downloaded = ok;
        updater.phase = ok ? "downloaded" : "failed";
        updater.downloading = false;
        // The lambda can capture only effectively final locals, and code and message were
        // reassigned, so they are copied here.
        String errorCode = code;
        String errorMessage = message;
        // The updater fields are set before this post, so they already hold the outcome when the
        // reply arrives.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (ok) {
                reply.success(true);
            } else {
                reply.error(errorCode, errorMessage, null);
            }
        });
    }

    /** Writes the response to the file and returns its SHA-256 as lowercase hex. */
    private String download(File apk) throws Exception {
        apk.getParentFile().mkdirs();
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // A status other than 200 throws IOException, for example HTTP 404, and run reports that
        // as a download error.
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(apk)) {
            if (connection.getResponseCode() != 200) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            // An unknown length of -1 is stored as 0.
            updater.totalBytes = Math.max(connection.getContentLengthLong(), 0L);
            byte[] chunk = new byte[8192];
            // Each chunk is written, hashed and counted in one pass, so receivedBytes grows as the
            // file grows.
            for (int read; (read = in.read(chunk)) != -1; ) {
                out.write(chunk, 0, read);
                digest.update(chunk, 0, read);
                updater.receivedBytes += read;
            }
        } finally {
            connection.disconnect();
        }
        StringBuilder hex = new StringBuilder();
        ByteFormatter hexDigits = new ByteFormatter(1);
        for (byte b : digest.digest()) {
            hex.append(hexDigits.invoke(b));
        }
        return hex.toString();
    }
}
