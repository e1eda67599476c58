/*
 * Handles the positive button of MainActivity's storage-permission dialogs, choosing its action
 * from the which value fixed at construction rather than from the button pressed. Value 0 asks for
 * the permission again; any other value opens this app's details page in the system settings.
 */
package com.lanredex.container;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * The positive button of the storage-permission dialogs: 0 (the rationale dialog) asks for the permission
 * again, 1 (the disabled dialog) opens this app's page in the settings.
 */
public final class PermissionDialogListener implements DialogInterface.OnClickListener {
    private final int which;
    private final MainActivity activity;

    public PermissionDialogListener(int which, MainActivity activity) {
        this.which = which;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int button) {
        if (which == 0) {
            activity.requestStoragePermission();
        } else {
            activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + activity.getPackageName())));
        }
    }
}
