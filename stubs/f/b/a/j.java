/*
 * Plain stand-in for XXPermissions (served by no registry here; the app calls it by this short
 * name): i(debug) sets its debug mode, d(context, permission) tells whether the permission is held.
 */
package f.b.a;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public class j {
    private static boolean debugMode;

    public static void i(boolean debug) {
        debugMode = debug;
    }

    /**
     * Special permissions such as overlay or all-files access get the plain runtime check here,
     * unlike XXPermissions, which checks each of them through its own system API.
     */
    public static boolean d(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
