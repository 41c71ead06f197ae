package com.music.wortkhjy.cut.util;

import android.app.Activity;

import androidx.core.app.ActivityCompat;

import f.b.a.j;

/**
 * Runs the callback at once when the permission is held, otherwise asks the user for it.
 */
public class PermissionUtils {

    public static void requestPermission(Activity activity, PermissionCallback callback, String permission) {
        if (j.d(activity, permission)) {
            callback.onGranted();
        } else {
            // The callback is not run on this path; the answer goes to the activity with request
            // code 0.
            ActivityCompat.requestPermissions(activity, new String[]{permission}, 0);
        }
    }

    public interface PermissionCallback {
        void onGranted();
    }
}
