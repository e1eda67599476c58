/*
 * Exercises MainActivity end to end under Robolectric: each test starts it through a launcher
 * intent, with or without extras, drives its views and dialogs, and checks the screen, the files
 * on shared storage, the intents started and the permissions requested. start clears
 * FileProvider's cache, allow grants both the storage permission and the right to install
 * packages, and waitForInstall polls the main looper until the background install ends. The
 * request codes checked, 1 for the storage permission, 2 for the installer and 3 for the install
 * settings, tie these tests to MainActivity.
 */
package com.lanredex.container;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;

import androidx.core.content.FileProvider;

import battle.shooter.fps.online.game.m1.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowArscAssetInputStream;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

/** What MainActivity does, started as the launcher starts it, with Robolectric in the device's place. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The extracted files are checked under this package's folders while InstallTask names them
     * from the target_app_package_name resource, so the two must agree.
     */
    private static final String TARGET = "com.example.targetapp";

    // ----- The screen -----

    @Test
    public void screenShowsTargetAndInstallWhileNotInstalled() {
        // Without allow() the storage permission is not granted, so the status reads not granted
        // and the checkbox stays clear.
        MainActivity activity = start(new Intent());
        assertEquals("Sample Target App", activity.views.targetAppName.getText().toString());
        assertEquals("Version 2.0, 1.0 MB", activity.views.targetAppAdditionalInfo.getText().toString());
        assertEquals(activity.getString(R.string.permission_not_granted), activity.views.sdPermissionsStatus.getText().toString());
        assertFalse(activity.views.sdCardPermissionsCheckbox.isChecked());
        assertEquals("Install", activity.views.installAppText.getText().toString());
    }

    @Test
    public void installedTargetShowsUpdateOnlyWhenOlder() {
        // Each start builds a new activity that reads the installed version afresh: version 1,
        // below the 2.0 the screen shows, gives Update, while the same version gives Install.
        installTarget(1);
        assertEquals("Update", start(new Intent()).views.installAppText.getText().toString());
        installTarget(2);
        assertEquals("Install", start(new Intent()).views.installAppText.getText().toString());
    }

    // ----- Install or update, and the installer's answer -----

    @Test
    public void installExtractsFilesAndHandsTheApkToTheInstaller() throws Exception {
        // Both gates pass here, so the tap runs the whole install and waitForInstall returns the
        // installer intent.
        MainActivity activity = startAllowed(new Intent());
        Intent install = tapInstallAndWait(activity);

        File android = new File(Environment.getExternalStorageDirectory(), "Android");
        // Each extracted file must match its asset byte for byte and keep its relative path, such
        // as files/settings.txt under Android/data/<TARGET>.
        assertArrayEquals(asset("external_data/files/settings.txt"),
                Files.readAllBytes(new File(android, "data/" + TARGET + "/files/settings.txt").toPath()));
        assertArrayEquals(asset("obb/main.2.com.example.targetapp.obb"),
                Files.readAllBytes(new File(android, "obb/" + TARGET + "/main.2.com.example.targetapp.obb").toPath()));
        assertEquals("Install 100%", activity.views.installAppText.getText().toString());
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // The installer reads the APK through the content URI, so this also checks that
        // FileProvider serves the copied file.
        assertArrayEquals(asset("install.apk"), installerBytes(activity, install));
    }

    @Test
    @Config(shadows = ShortAssetReads.class)
    public void shortAssetReadsStillExtractWholeFiles() throws Exception {
        tapInstallAndWait(startAllowed(new Intent()));
        File android = new File(Environment.getExternalStorageDirectory(), "Android");
        assertArrayEquals(asset("obb/main.2.com.example.targetapp.obb"),
                Files.readAllBytes(new File(android, "obb/" + TARGET + "/main.2.com.example.targetapp.obb").toPath()));
    }

    /** Asset streams that give at most 10 bytes a read, as an input stream may. */
    @Implements(AssetManager.AssetInputStream.class)
    public static class ShortAssetReads extends ShadowArscAssetInputStream {
        @RealObject private AssetManager.AssetInputStream stream;

        @Implementation
        protected int read(byte[] buffer, int offset, int length) throws IOException {
            // The @Direct reflector calls the real read instead of this shadow, so there is no
            // recursion, while Math.min caps each request at 10 bytes.
            return reflector(AssetStream.class, stream).read(buffer, offset, Math.min(length, 10));
        }

        @ForType(AssetManager.AssetInputStream.class)
        interface AssetStream {
            @Direct
            int read(byte[] buffer, int offset, int length);
        }
    }

    @Test
    public void installResultOkDeletesTempFolderLaunchesTargetAndFinishes() {
        MainActivity activity = startAllowed(new Intent());
        Intent install = tapInstallAndWait(activity);
        // A subfolder in the temp folder shows that the clean-up removes whole trees, not only
        // files.
        new File(activity.getTempFolder(), "sub").mkdirs();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(TARGET);
        ResolveInfo target = new ResolveInfo();
        target.activityInfo = new ActivityInfo();
        target.activityInfo.packageName = TARGET;
        target.activityInfo.name = TARGET + ".Main";
        // Registers a launcher activity for TARGET so that the activity can find and start the
        // freshly installed app.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(launch, target);

        // RESULT_OK on the installer's request deletes the temp folder, starts TARGET's launcher
        // activity and finishes this activity.
        shadowOf(activity).receiveResult(install, Activity.RESULT_OK, null);
        assertFalse(activity.getTempFolder().exists());
        assertEquals(new ComponentName(TARGET, TARGET + ".Main"), shadowOf(activity).getNextStartedActivity().getComponent());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void installCanceledDeletesTempFolderAndTheRowWorksAgain() {
        MainActivity activity = startAllowed(new Intent());
        Intent install = tapInstallAndWait(activity);
        // A cancel also deletes the temp folder but keeps the activity open, and the second tap
        // proves that the row accepts a new install.
        shadowOf(activity).receiveResult(install, Activity.RESULT_CANCELED, null);
        assertFalse(activity.getTempFolder().exists());
        assertFalse(activity.isFinishing());
        assertNotNull(tapInstallAndWait(activity));
    }

    // ----- The gates: free space and permission to install packages -----

    @Test
    public void noFreeSpaceShowsDialogAndStartsNoTask() {
        MainActivity activity = startAllowed(new Intent());
        // The test unchecks remainingCapacityCheckbox so that the activity treats free space as
        // too low.
        activity.views.remainingCapacityCheckbox.setChecked(false);
        activity.views.installAppLayout.performClick();
        assertDialog(R.string.need_space_on_device_message);
        assertTrue(activity.views.installAppLayout.isEnabled());
        // Nothing was started for a result, so no installer ran.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void installsNotAllowedAsksThroughTheSettings() {
        MainActivity activity = startAllowed(new Intent());
        // Set after start, so only the tap meets the missing install permission.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        activity.views.installAppLayout.performClick();
        assertTrue(activity.views.installAppLayout.isEnabled());
        clickPositive(assertDialog(R.string.manage_package_installation_message));

        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        // Code 3 is the one ManageInstallPermissionListener uses, and the settings page is opened
        // for this app's package.
        assertEquals(3, settings.requestCode);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        assertEquals(Uri.parse("package:" + activity.getPackageName()), settings.intent.getData());
    }

    // ----- Storage permission -----

    @Test
    public void touchingTheCheckboxAsksForThePermission() {
        MainActivity activity = start(new Intent());
        long now = SystemClock.uptimeMillis();
        // A down and then an up event at (5,5), inside the checkbox, rather than performClick.
        activity.views.sdCardPermissionsCheckbox.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        activity.views.sdCardPermissionsCheckbox.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        assertPermissionRequested(activity);
        // The box stays clear while the permission request is only pending.
        assertFalse(activity.views.sdCardPermissionsCheckbox.isChecked());
    }

    @Test
    public void denialWithRationaleAsksAgainAndAGrantResumesTheInstall() {
        MainActivity activity = startAllowed(new Intent());
        // With the permission denied, the tap asks for it with request code 1 before any install
        // starts.
        shadowOf(activity.getApplication()).denyPermissions(WRITE_EXTERNAL_STORAGE);
        activity.views.installAppLayout.performClick();
        ShadowActivity.PermissionsRequest first = assertPermissionRequested(activity);
        // The rationale flag is set before the denial is answered, which leads to the
        // permission_not_granted_message dialog.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        answerPermission(activity, PackageManager.PERMISSION_DENIED);
        clickPositive(assertDialog(R.string.permission_not_granted_message));
        // Its positive button asks again, so a new request object is recorded.
        assertNotSame(first, assertPermissionRequested(activity));

        // A grant answered on the second request updates the status text and resumes the install,
        // which reaches the installer.
        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        answerPermission(activity, PackageManager.PERMISSION_GRANTED);
        assertEquals(activity.getString(R.string.permission_granted), activity.views.sdPermissionsStatus.getText().toString());
        assertNotNull(waitForInstall(activity));
    }

    @Test
    public void denialWithoutRationaleOpensAppSettingsAndDropsTheInstall() {
        MainActivity activity = startAllowed(new Intent());
        shadowOf(activity.getApplication()).denyPermissions(WRITE_EXTERNAL_STORAGE);
        activity.views.installAppLayout.performClick();
        answerPermission(activity, PackageManager.PERMISSION_DENIED);
        // Without a rationale the permission_disabled_message dialog appears, and its positive
        // button opens this app's details page in the settings.
        clickPositive(assertDialog(R.string.permission_disabled_message));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:" + activity.getPackageName()), settings.getData());

        // A later grant only leaves the row enabled; the test checks no more than that.
        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        answerPermission(activity, PackageManager.PERMISSION_GRANTED);
        assertTrue(activity.views.installAppLayout.isEnabled());
    }

    // ----- Mod choice and website -----

    @Test
    public void modPromptShowsOnceAndYesInstallsTheModApk() throws Exception {
        MainActivity activity = startAllowed(new Intent());
        // On a plain start the mod prompt is the only dialog shown.
        assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
        clickPositive(assertDialog(R.string.install_mod_prompt));
        // Choosing yes makes the next install hand install_mod.apk to the installer instead of
        // install.apk.
        assertArrayEquals(asset("install_mod.apk"), installerBytes(activity, tapInstallAndWait(activity)));
    }

    @Test
    public void relaunchWithInstallExtraInstallsTheModWithoutPrompt() throws Exception {
        allow();
        // The install_app and selected_mod extras start the mod install on their own, with no
        // dialog and no tap, which is why waitForInstall is called directly.
        MainActivity activity = start(new Intent().putExtra("install_app", true).putExtra("selected_mod", true));
        assertTrue(ShadowAlertDialog.getShownDialogs().isEmpty());
        assertArrayEquals(asset("install_mod.apk"), installerBytes(activity, waitForInstall(activity)));
    }

    @Test
    public void tapOnWebsiteImageOpensTheWebsite() {
        // The tap must start an ACTION_VIEW intent for the website_url resource.
        MainActivity activity = start(new Intent());
        activity.views.websiteImage.performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(activity.getString(R.string.website_url)), view.getData());
    }

    // ----- helpers -----

    private static MainActivity start(Intent extras) {
        // Runs before every build so that FileProvider rereads its roots for this test's folders.
        forgetFileProviderRoots();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName()).putExtras(extras);
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    /**
     * FileProvider keeps the roots that it read in a static cache, which outlives a test under Robolectric,
     * while each test has a data folder of its own.
     */
    private static void forgetFileProviderRoots() {
        try {
            // Reaches the private static sCache by reflection; if the field is missing, the
            // AssertionError fails the test at once.
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void allow() {
        // Both grants live in the application's shadows, so activities built afterwards see them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
    }

    private static MainActivity startAllowed(Intent extras) {
        allow();
        return start(extras);
    }

    private static void installTarget(int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = TARGET;
        info.versionCode = versionCode;
        // After this, the package manager reports TARGET as installed with the given versionCode.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    private static Intent tapInstallAndWait(MainActivity activity) {
        activity.views.installAppLayout.performClick();
        return waitForInstall(activity);
    }

    /** Waits for the install task to end and enable the row again, and gives the installer intent (request code 2). */
    private static Intent waitForInstall(MainActivity activity) {
        // Waits up to 20 seconds for two things at once: the row enabled again and an intent
        // queued for a result.
        long deadline = System.currentTimeMillis() + 20_000;
        while ((!activity.views.installAppLayout.isEnabled() || shadowOf(activity).peekNextStartedActivityForResult() == null)
                && System.currentTimeMillis() < deadline) {
            // The sleep lets the worker thread progress, and idle runs what it posted to the UI
            // thread: progress texts and the re-enable from InstallTask's finally block.
            SystemClock.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // peek leaves the intent queued, while get consumes it, so the next wait starts from an
        // empty queue.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2, started.requestCode);
        return started.intent;
    }

    private static byte[] installerBytes(MainActivity activity, Intent install) throws IOException {
        assertEquals("content", install.getData().getScheme());
        // Opening the URI through the content resolver goes through FileProvider just as the
        // installer would.
        try (InputStream in = activity.getContentResolver().openInputStream(install.getData())) {
            return in.readAllBytes();
        }
    }

    private static byte[] asset(String name) throws IOException {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name)) {
            return in.readAllBytes();
        }
    }

    private static AlertDialog assertDialog(int messageRes) {
        // Takes the most recent dialog and requires it to be showing with the expected message.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(messageRes),
                shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    private static void clickPositive(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The idle runs whatever the button click posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ShadowActivity.PermissionsRequest assertPermissionRequested(MainActivity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[] {WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        return request;
    }

    private static void answerPermission(MainActivity activity, int result) {
        // Calls the callback directly, in place of the system's answer, with request code 1.
        activity.onRequestPermissionsResult(1, new String[] {WRITE_EXTERNAL_STORAGE}, new int[] {result});
    }
}
