/*
 * Checks and requests broad external storage access and opens the storage root as a FileDataTree.
 * From Android R, access means all-files access, reached through a settings screen; earlier
 * versions use the write-storage runtime permission. A preference flag records that the runtime
 * request was made, and settingsRoute passes it with the version check and rationale flag to
 * StorageLaunchGate.
 */
package com.bellevex.asphalt2recomp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import java.io.IOException;

final class StorageAccess {
    private static final String ASKED = "storage_permission_requested";

    static boolean allowed(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ?
                Environment.isExternalStorageManager() :
                context.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") ==
                        PackageManager.PERMISSION_GRANTED;
    }

    static boolean settingsRoute(Activity activity) {
        return StorageLaunchGate.settingsRequest(
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R,
                activity.getSharedPreferences(LauncherActivity.PREFERENCES,
                        Context.MODE_PRIVATE).getBoolean(ASKED, false),
                Build.VERSION.SDK_INT < Build.VERSION_CODES.R &&
                        activity.shouldShowRequestPermissionRationale(
                                "android.permission.WRITE_EXTERNAL_STORAGE"));
    }

    static void request(Activity activity, int code, boolean settings) {
        // On R and later the per-app all-files screen is tried, falling back to the general list
        // when no activity handles it; before R, settings opens app details.
        if (settings && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Intent allFiles = new Intent(
                    "android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION",
                    Uri.parse("package:" + activity.getPackageName()));
            try { activity.startActivityForResult(allFiles, code); }
            catch (ActivityNotFoundException error) {
                activity.startActivityForResult(new Intent(
                        "android.settings.MANAGE_ALL_FILES_ACCESS_PERMISSION"), code);
            }
        } else if (settings) {
            activity.startActivityForResult(new Intent(
                    "android.settings.APPLICATION_DETAILS_SETTINGS",
                    Uri.parse("package:" + activity.getPackageName())), code);
        } else {
            // ASKED is saved before the runtime dialog so settingsRoute sees it next time.
            activity.getSharedPreferences(LauncherActivity.PREFERENCES, Context.MODE_PRIVATE)
                    .edit().putBoolean(ASKED, true).apply();
            activity.requestPermissions(new String[] {
                    "android.permission.READ_EXTERNAL_STORAGE",
                    "android.permission.WRITE_EXTERNAL_STORAGE",
            }, code);
        }
    }

    static FileDataTree open(Context context) throws IOException {
        // Fails with a message for the user instead of returning a tree without access.
        if (!allowed(context)) throw new IOException(
                "Storage access is required. Press Play and allow storage access.");
        return new FileDataTree(Environment.getExternalStorageDirectory());
    }

    private StorageAccess() {}
}
