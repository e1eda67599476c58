/*
 * Runs the install steps in order on a worker thread: the external data folder, then the OBB
 * folder, each only when its listing exists, and finally the APK copy and the hand-off to the
 * installer. Every step reports to the same progress callback. The finally block posts the
 * re-enable to the UI thread, because views may only be changed there, so the row comes back even
 * when a step throws; the exception still leaves run.
 */
package unnamed;

import android.os.Environment;

import battle.shooter.fps.online.game.m1.R;

import com.lanredex.container.MainActivity;

import java.io.File;

/**
 * The install, off the UI thread: extracts the external data and the OBB files that assets/json_info lists into
 * the shared storage, then copies the APK and hands it to the installer. The install row, disabled while this
 * runs, is enabled again when it ends, however it ends.
 */
public final class InstallTask implements Runnable {
    private final MainActivity activity;
    private final ProgressFunction<? super Integer, UnitValue> progress;

    public InstallTask(MainActivity activity, ProgressFunction<? super Integer, UnitValue> progress) {
        this.activity = activity;
        this.progress = progress;
    }

    @Override
    public void run() {
        try {
            String targetPackage = activity.getString(R.string.target_app_package_name);
            // Both destinations sit under the shared storage's Android folder and are named by the
            // target package, for example Android/obb/<target package>.
            File sharedAndroid = new File(Environment.getExternalStorageDirectory(), "Android");
            if (activity.hasExternalDataInfo()) {
                activity.extractAssetFiles("external_data", "json_info/external_data.json",
                        new File(new File(sharedAndroid, "data"), targetPackage), progress);
            }
            if (activity.hasObbInfo()) {
                activity.extractAssetFiles("obb", "json_info/obb.json",
                        new File(new File(sharedAndroid, "obb"), targetPackage), progress);
            }
            activity.copyApkAndInstall(progress);
        } finally {
            activity.runOnUiThread(() -> activity.views.installAppLayout.setEnabled(true));
        }
    }
}
