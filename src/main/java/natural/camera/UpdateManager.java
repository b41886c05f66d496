package natural.camera;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.ringlivepro.ring_live_pro.MainActivity;

import java.io.File;

/**
 * Holds update state for one activity. Phase starts as "idle"; the other fields start at zero or
 * false.
 */
public final class UpdateManager {

    public final MainActivity context;

    public UpdateManager(MainActivity activity) {
        this.context = activity;
        this.phase = "idle";
    }

    public volatile String phase;
    public volatile long totalBytes;
    public volatile long receivedBytes;
    public volatile boolean downloading;
    public boolean downloaded;

    /** Where a downloaded APK is staged in the cache dir. */
    public final File apkFile() {
        // The APK is staged under the app's cache dir, which the system may clear at any time.
        return new File(context.getCacheDir(), "updates/update.apk");
    }

    /** True if the manifest requests REQUEST_INSTALL_PACKAGES and the updates content provider
     *  is present. */
    public final boolean supportsInAppUpdates() throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        PackageInfo info =
                pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
        String[] permissions = info.requestedPermissions;
        // A null requestedPermissions array means nothing was requested, so self-update is off.
        boolean hasInstallPermission =
                permissions != null
                        && kotlin.collections.ArraysKt.contains(
                                permissions,
                                "android.permission.REQUEST_INSTALL_PACKAGES");
        // Both checks must pass. The provider authority is the package name with ".updates"
        // appended.
        return hasInstallPermission
                && pm.resolveContentProvider(context.getPackageName() + ".updates", 0) != null;
    }

}
