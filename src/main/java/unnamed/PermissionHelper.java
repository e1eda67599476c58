/*
 * Checks a runtime permission through ContextCompat for the app of the given context; this static
 * holder has a private constructor, so it is never instantiated.
 */
package unnamed;

import android.content.Context;

import androidx.core.content.ContextCompat;

public final class PermissionHelper {
    private PermissionHelper() {
    }

    /** PackageManager.PERMISSION_GRANTED when the app holds the permission, else PERMISSION_DENIED. */
    public static int checkSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
