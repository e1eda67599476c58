/*
 * Opens, from a dialog button, the system page where this app can be allowed to install packages,
 * naming the app with a package: URI. Neither the dialog nor the button index is used, so any
 * button given this listener does the same. The page is started for a result rather than with
 * plain startActivity.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.lanredex.container.MainActivity;

/** Opens the settings page where the user lets this app install packages. */
public final class ManageInstallPermissionListener implements DialogInterface.OnClickListener {
    /** MainActivity's REQUEST_CODE_INSTALL_MANAGE_PACKAGES: its onActivityResult takes the answer. */
    private static final int REQUEST_CODE_INSTALL_MANAGE_PACKAGES = 3;

    private final MainActivity activity;

    public ManageInstallPermissionListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(intent, REQUEST_CODE_INSTALL_MANAGE_PACKAGES);
    }
}
