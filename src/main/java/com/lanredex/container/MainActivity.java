/*
 * Drives a one-screen Android installer for a bundled target app. It shows whether that app is
 * installed or outdated, whether storage permission is granted and whether the external files
 * directory has room, then copies an APK from the assets and hands it to the system package
 * installer. Installation goes through startInstallFlow, which checks storage permission, free
 * space and, on Android O and later, the right to install packages, and stops at a dialog or
 * permission request when one fails. Results come back through onRequestPermissionsResult and
 * onActivityResult, which can resume or restart the flow. refreshStatus recomputes mode and the
 * checkboxes on each create and resume, and later steps read that state; the static selectedMod
 * flag decides which APK asset is copied.
 */
package com.lanredex.container;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.JsonReader;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import battle.shooter.fps.online.game.m1.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.ActivityMainBinding;
import unnamed.AssetEntry;
import unnamed.BaseActivity;
import unnamed.DialogBuilder;
import unnamed.DirectoryWalk;
import unnamed.FileProviderCompat;
import unnamed.InstallClickListener;
import unnamed.InstallTask;
import unnamed.LambdaBase;
import unnamed.ManageInstallPermissionListener;
import unnamed.NoArgAction;
import unnamed.PermissionHelper;
import unnamed.ProgressFunction;
import unnamed.ProgressUpdateRunnable;
import unnamed.StdlibHelpers;
import unnamed.TextCharsets;
import unnamed.UnitValue;
import unnamed.WalkDirection;
import unnamed.WebsiteClickListener;

public final class MainActivity extends BaseActivity {
    /**
     * Request codes that tie results back to the switch cases: 1 for the storage request, 2 for
     * the package installer, and 3 for the install-permission step handled in onActivityResult.
     */
    private static final int REQUEST_CODE_STORAGE_PERMISSION = 1;
    private static final int REQUEST_CODE_INSTALL = 2;
    private static final int REQUEST_CODE_INSTALL_MANAGE_PACKAGES = 3;
    /**
     * Values of mode; refreshStatus writes one of them and startInstallFlow picks the install or
     * update label from it.
     */
    private static final int MODE_INSTALL_APP = 0;
    private static final int MODE_UPDATE_APP = 1;

    /**
     * Holds MODE_INSTALL_APP or MODE_UPDATE_APP after refreshStatus; any other value makes
     * startInstallFlow throw IllegalArgumentException. Before the first refresh it is 0, the
     * install mode.
     */
    public int mode;  // MODE_*

    /**
     * 1 while an install waits on the storage permission request: startInstallFlow sets it, a
     * granted result in onRequestPermissionsResult resumes the flow, and a refusal without
     * rationale resets it to 0.
     */
    public int pendingInstall;

    /**
     * Holds the views found in onCreate; every other method reaches the UI through it, so none of
     * them may run before onCreate assigns it.
     */
    public ActivityMainBinding views;
    
    /**
     * Static, so it outlives this instance within the process; true makes copyApkAndInstall copy
     * install_mod.apk instead of install.apk. Set by the mod prompt's positive button or from the
     * selected_mod extra.
     */
    public static boolean selectedMod = false;
    /**
     * Keeps showModPrompt to one dialog per activity instance.
     */
    public static boolean modPromptShown = false;

    /**
     * Clears both static flags so a new instance does not inherit a choice made by an earlier one
     * in the same process; onCreate then reads selectedMod again from the launching intent.
     */
    public MainActivity() {
        selectedMod = false;
        modPromptShown = false;
    }

    /**
     * Returns true as soon as one element contains filename as a substring, so a longer name that
     * includes it also matches; an empty array gives false.
     */
    public static boolean ExistsInArray(String [] array, String filename)
  {
    for (String elem : array)
    {
      if (elem.contains(filename))
      {
        return true;
      }
    }
    return false;
  }
    
    /**
     * Shows the dialog only if some name at the root of the assets contains install_mod.apk, and
     * at most once per instance. The positive button sets selectedMod; the negative one just
     * closes, leaving the plain APK selected. An IOException from listing the assets is printed
     * and no dialog appears.
     */
    private void showModPrompt()
  {
    if(!modPromptShown){
        // Set before the asset lookup, so a failed lookup also counts as shown.
        modPromptShown = true;

    AssetManager assetManager = getAssets();
    try
    {
      if (ExistsInArray(assetManager.list(""), "install_mod.apk"))
      {
        // Not cancelable, so the dialog closes only through one of its two buttons.
        new AlertDialog.Builder(this)
          .setMessage(getString(R.string.install_mod_prompt))
          .setCancelable(false)
          .setPositiveButton(R.string.install_mod_positive, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            dialog.dismiss();
            // Read later by copyApkAndInstall when it chooses which APK asset to copy.
            selectedMod = true;
          }
        })
          .setNegativeButton(R.string.install_mod_negative, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            dialog.dismiss();
          }
        }).create().show();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
    }

    /**
     * Inflates and binds the layout, wires the listeners, loads optional images and the help HTML,
     * and refreshes the status. It then either starts installing straight away or offers the mod
     * prompt, depending on the intent. Any throwable, including checked ones from asset access, is
     * rethrown unchanged through sneakyThrow.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            View rootView = getLayoutInflater().inflate(R.layout.activity_main, null, false);

            // Look up every view of the layout; remember the first one that is missing.
            ActivityMainBinding binding = null;
            // Each lookup first stores its ID here, so after a break this names the view that was
            // not found.
            int missingId;
            findViews: {
                missingId = R.id.app_icon;
                CircleImageView appIcon = rootView.findViewById(R.id.app_icon);
                if (appIcon == null) break findViews;
                missingId = R.id.divider;
                View divider = rootView.findViewById(R.id.divider);
                if (divider == null) break findViews;
                missingId = R.id.help_text_web;
                WebView helpTextWeb = rootView.findViewById(R.id.help_text_web);
                if (helpTextWeb == null) break findViews;
                missingId = R.id.install_app_layout;
                LinearLayout installAppLayout = rootView.findViewById(R.id.install_app_layout);
                if (installAppLayout == null) break findViews;
                missingId = R.id.install_app_text;
                TextView installAppText = rootView.findViewById(R.id.install_app_text);
                if (installAppText == null) break findViews;
                missingId = R.id.middle_guideline;
                Guideline middleGuideline = rootView.findViewById(R.id.middle_guideline);
                if (middleGuideline == null) break findViews;
                missingId = R.id.remaining_capacity;
                TextView remainingCapacity = rootView.findViewById(R.id.remaining_capacity);
                if (remainingCapacity == null) break findViews;
                missingId = R.id.remaining_capacity_checkbox;
                CheckBox remainingCapacityCheckbox = rootView.findViewById(R.id.remaining_capacity_checkbox);
                if (remainingCapacityCheckbox == null) break findViews;
                // The inflated root is itself the container; it is passed twice to the
                // ActivityMainBinding constructor.
                ConstraintLayout rootLayout = (ConstraintLayout) rootView;
                missingId = R.id.sd_card_permissions_checkbox;
                CheckBox sdCardPermissionsCheckbox = rootView.findViewById(R.id.sd_card_permissions_checkbox);
                if (sdCardPermissionsCheckbox == null) break findViews;
                missingId = R.id.sd_permissions_status;
                TextView sdPermissionsStatus = rootView.findViewById(R.id.sd_permissions_status);
                if (sdPermissionsStatus == null) break findViews;
                missingId = R.id.target_app_additional_info;
                TextView targetAppAdditionalInfo = rootView.findViewById(R.id.target_app_additional_info);
                if (targetAppAdditionalInfo == null) break findViews;
                missingId = R.id.target_app_name;
                TextView targetAppName = rootView.findViewById(R.id.target_app_name);
                if (targetAppName == null) break findViews;
                missingId = R.id.top_bar;
                View topBar = rootView.findViewById(R.id.top_bar);
                if (topBar == null) break findViews;
                missingId = R.id.top_bar_bottom;
                View topBarBottom = rootView.findViewById(R.id.top_bar_bottom);
                if (topBarBottom == null) break findViews;
                missingId = R.id.top_bar_guideline;
                Guideline topBarGuideline = rootView.findViewById(R.id.top_bar_guideline);
                if (topBarGuideline == null) break findViews;
                missingId = R.id.website_image;
                ImageView websiteImage = rootView.findViewById(R.id.website_image);
                if (websiteImage == null) break findViews;
                binding = new ActivityMainBinding(rootLayout, appIcon, divider, helpTextWeb,
                        installAppLayout, installAppText, middleGuideline, remainingCapacity, remainingCapacityCheckbox,
                        rootLayout, sdCardPermissionsCheckbox, sdPermissionsStatus, targetAppAdditionalInfo, targetAppName,
                        topBar, topBarBottom, topBarGuideline, websiteImage);
            }
            // binding stays null only when the labeled block was left by a break, so a missing
            // view becomes a NullPointerException naming its resource.
            if (binding == null) {
                String resourceName = rootView.getResources().getResourceName(missingId);
                throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
            }
            views = binding;
            setContentView(rootView);

            // Request dark navigation bar icons.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                View decorView = getWindow().getDecorView();
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
                        | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            }

            // Fill app info.
            views.targetAppName.setText(getString(R.string.target_app_name));
            views.installAppLayout.setOnClickListener(new InstallClickListener(this));
            views.websiteImage.setOnClickListener(new WebsiteClickListener(this));

            // Load custom images.
            AssetManager assetManager = getAssets();
            // Both images are optional: when app_icon.png or website_icon.png is absent, the
            // FileNotFoundException is ignored and the layout's own image stays; other
            // IOExceptions reach the outer catch.
            try (InputStream image = assetManager.open("app_icon.png")) {
                views.appIcon.setImageDrawable(Drawable.createFromStream(image, null));
            } catch (FileNotFoundException e) {
                // ignore
            }
            try (InputStream image = assetManager.open("website_icon.png")) {
                views.websiteImage.setImageDrawable(Drawable.createFromStream(image, null));
            } catch (FileNotFoundException e) {
                // ignore
            }

            // On touch down, request the permission if it is missing.
            views.sdCardPermissionsCheckbox.setOnTouchListener(new TouchDownListener(() -> {
                // Checks again at touch time, so a touch after the permission was granted requests
                // nothing.
                if (!hasStoragePermission()) requestStoragePermission();
                return UnitValue.INSTANCE;
            }));

            // The help text is a string resource rendered as HTML in the WebView.
            views.helpTextWeb.loadData(getString(R.string.help_text), "text/html", "utf-8");

            // Runs before the intent is read, so mode and the space checkbox are already set if
            // the click below leads into startInstallFlow.
            refreshStatus();
            
            Intent intent = getIntent();
            // These extras are written by onActivityResult when it restarts the activity on
            // Android S and later; a normal launch carries neither, giving false for both.
            selectedMod = intent.getBooleanExtra("selected_mod", false);
            boolean installStart = intent.getBooleanExtra("install_app", false);
            if (installStart)
            {
              // Simulates a tap on the install row, firing the InstallClickListener set above; the
              // mod prompt is skipped on this path.
              views.installAppLayout.performClick();
          }else
          {
            showModPrompt();
          }
        } catch (Throwable thrown) {
            // sneakyThrow never returns; the throw keyword only tells the compiler this path ends.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * True when json_info in the assets lists neither external_data.json nor obb.json, so the
     * permission counts as met; otherwise true only when WRITE_EXTERNAL_STORAGE has been granted.
     */
    public final boolean hasStoragePermission() {
        return (!hasExternalDataInfo() && !hasObbInfo()) ||
                PermissionHelper.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * On Android M and later the request is asynchronous, and its answer arrives in
     * onRequestPermissionsResult with REQUEST_CODE_STORAGE_PERMISSION. Below M only an error is
     * logged, so no callback follows.
     */
    @SuppressWarnings("deprecation")
    public final void requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_CODE_STORAGE_PERMISSION);
        } else {
            // Log error for older api
            Log.e("Container", "calling `requestPermissions` from lower api");
        }
    }
    
    /**
     * Recomputes mode, the permission checkbox and status text, the size line and the free-space
     * checkbox. onCreate, onResume and the permission callback call it so that the screen and mode
     * follow the current device state.
     */
    public final void refreshStatus() {
        String targetAppPackageName = getString(R.string.target_app_package_name);
        // Check if app is installed.
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(targetAppPackageName, 0);
            int targetVersionCode = Integer.parseInt(getString(R.string.target_app_version_code));
            // Example: target version code 12 against installed 11 selects update mode; installed
            // 12 or higher keeps install mode. An app that is not installed lands in the catch
            // below, which is also install mode.
            if (targetVersionCode <= packageInfo.versionCode) {
                views.installAppText.setText(getString(R.string.install_app));
                mode = MODE_INSTALL_APP;
            } else {
                views.installAppText.setText(getString(R.string.update_app));
                mode = MODE_UPDATE_APP;
            }
        } catch (PackageManager.NameNotFoundException e) {
            views.installAppText.setText(getString(R.string.install_app));
            mode = MODE_INSTALL_APP;
        }

        // Check folder permissions.
        if (hasStoragePermission()) {
            views.sdCardPermissionsCheckbox.setChecked(true);
            views.sdPermissionsStatus.setText(getString(R.string.permission_granted));
        } else {
            views.sdCardPermissionsCheckbox.setChecked(false);
            views.sdPermissionsStatus.setText(getString(R.string.permission_not_granted));
        }

        // Check space.
        long targetSize = Long.parseLong(getString(R.string.target_size));

        // getExternalFilesDir returns null when shared storage is unavailable; the free space then
        // counts as 0.
        File externalFilesDir = getExternalFilesDir(null);
        long remainingSpace = externalFilesDir == null ? 0 : externalFilesDir.getUsableSpace();

        // The size is passed to the format string in mebibytes as a double: a target_size of
        // 52428800 gives 50.0.
        views.targetAppAdditionalInfo.setText(getString(R.string.target_app_additional_info,
                getString(R.string.target_app_version_name),
                (double)targetSize / (1024 * 1024)));

        // Format the free space with SI units.
        String sign = remainingSpace < 0 ? "-" : "";
        // Math.abs(Long.MIN_VALUE) stays negative, so that one value is mapped to Long.MAX_VALUE.
        long absBytes = remainingSpace == Long.MIN_VALUE ? Long.MAX_VALUE : Math.abs(remainingSpace);
        String remainingSpaceText;
        // Under 1000 bytes the raw value is shown, sign included.
        if (absBytes < 1000) {
            remainingSpaceText = remainingSpace + " B";
        } else if (absBytes < 999950) {
            remainingSpaceText = String.format("%s%.1f kB", sign, absBytes / 1000.0);
        } else {
            long scaled = absBytes / 1000;
            if (scaled < 999950) {
                remainingSpaceText = String.format("%s%.1f MB", sign, scaled / 1000.0);
            } else {
                scaled /= 1000;
                if (scaled < 999950) {
                    remainingSpaceText = String.format("%s%.1f GB", sign, scaled / 1000.0);
                } else {
                    scaled /= 1000;
                    if (scaled < 999950) {
                        remainingSpaceText = String.format("%s%.1f TB", sign, scaled / 1000.0);
                    } else {
                        scaled /= 1000;
                        if (scaled < 999950) {
                            remainingSpaceText = String.format("%s%.1f PB", sign, scaled / 1000.0);
                        } else {
                            // At this point scaled is in terabytes, so dividing by one million
                            // gives exabytes.
                            remainingSpaceText = String.format("%s%.1f EB", sign, scaled / 1E06);
                        }
                    }
                }
            }
        }
        views.remainingCapacity.setText(remainingSpaceText);
        // Checked only when the external files directory has at least target_size usable bytes;
        // startInstallFlow reads this checkbox as its space check.
        views.remainingCapacityCheckbox.setChecked(targetSize <= remainingSpace);
    }

    /**
     * Refreshing on resume picks up changes made outside the activity, such as a permission or
     * install state changed in system screens.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshStatus();
    }

    /**
     * Only the storage request is handled. If the permission is still missing,
     * shouldShowRequestPermissionRationale picks the dialog: true means the user may be asked
     * again, and the listener gets 0. False, also the case below Android M, shows another message,
     * gives the listener 1 and drops the pending install. A granted result resumes a waiting
     * install.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case REQUEST_CODE_STORAGE_PERMISSION:
                refreshStatus();

                if (!hasStoragePermission()) {
                    boolean showRationale = false;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        showRationale = shouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }
                    
                    if (showRationale) {
                        DialogBuilder dialog = new DialogBuilder(this, null, 2);
                        DialogBuilder.title(dialog, R.string.permission_disabled_title, null, 2);
                        DialogBuilder.message(dialog, R.string.permission_not_granted_message, null, null, 6);
                        DialogBuilder.negativeButton(dialog, R.string.permission_disabled_negative_button, null, null, 6);
                        DialogBuilder.positiveButton(dialog, R.string.permission_disabled_positive_button, null,
                                new PermissionDialogListener(0, this), 2);
                        dialog.show();
                    } else {
                        DialogBuilder dialog = new DialogBuilder(this, null, 2);
                        DialogBuilder.title(dialog, R.string.permission_disabled_title, null, 2);
                        DialogBuilder.message(dialog, R.string.permission_disabled_message, null, null, 6);
                        DialogBuilder.negativeButton(dialog, R.string.permission_disabled_negative_button, null, null, 6);
                        DialogBuilder.positiveButton(dialog, R.string.permission_disabled_positive_button, null,
                                new PermissionDialogListener(1, this), 2);
                        dialog.show();

                        pendingInstall = 0;  // cancel the pending install
                    }
                } else {
                    // Resumes only when startInstallFlow set the flag; a permission granted
                    // through the checkbox alone starts nothing.
                    if (pendingInstall == 1) {
                        startInstallFlow();
                    }
                }
                break;
        }
    }

    /**
     * Code 2 returns from the package installer and code 3 from the install-permission step; other
     * codes are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CODE_INSTALL:
                // Delete temporary folder.
                File tempFolder = getTempFolder();
                // Cleanup runs whatever the installer reported, so the copied APK is also removed
                // after a cancel or failure.
                if (tempFolder.exists()) {
                    // Walk bottom-up so that files are deleted before their folders.
                    Iterator<File> files = new DirectoryWalk(tempFolder, WalkDirection.BOTTOM_UP).iterator();
                    while (files.hasNext()) {
                        files.next().delete();
                    }
                }

                // Start installed game.
                if (resultCode == RESULT_OK) {
                    // With EXTRA_RETURN_RESULT, success arrives as RESULT_OK. The target app is
                    // launched if it has a launch intent, and this activity finishes either way.
                    String targetAppPackageName = getString(R.string.target_app_package_name);
                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage(targetAppPackageName);
                    if (launchIntent != null) {
                        try {
                            startActivity(launchIntent);
                        } catch (ActivityNotFoundException ignored) {
                        }
                    }
                    finish();
                }
                break;
            case REQUEST_CODE_INSTALL_MANAGE_PACKAGES:
                if (resultCode == RESULT_OK) {
                    // On Android S and later a fresh task is started with install_app set and the
                    // process ends; the new instance's onCreate reads the extras and triggers the
                    // install row. selectedMod travels as an extra because the static field is
                    // lost with the process.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // Start new main activity intent and mark installation should start
                        Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);        
                        mainIntent.putExtra("install_app", true);        
                        mainIntent.putExtra("selected_mod", selectedMod);       
                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);        
                        getApplicationContext().startActivity(mainIntent);

                        // Terminate the current process.
                        System.exit(0);
                    } else {
                        // Below S the flow simply runs again and passes the install-permission
                        // check if that permission is now granted.
                        startInstallFlow();
                    }
                }
                break;
        }
    }

    // ----- INSTALL FLOW -----
    
    public final void startInstallFlow() {
        // Set first so that a storage request made below can resume this flow from
        // onRequestPermissionsResult.
        pendingInstall = 1;

        String installUpdateApp;
        // The label shown with the progress follows the mode chosen by the last refreshStatus.
        switch (mode) {
            case MODE_INSTALL_APP:
                installUpdateApp = getString(R.string.install_app);
                break;
            case MODE_UPDATE_APP:
                installUpdateApp = getString(R.string.update_app);
                break;
            default:
                throw new IllegalArgumentException("Unknown mode: " + mode);
        }

        // Shows the progress percentage next to the install label.
        final class ProgressReporter extends LambdaBase implements ProgressFunction {
            public ProgressReporter() {
                super(1);
            }

            @Override
            public Object invoke(Object o) {
                int progress = ((Number) o).intValue();
                // The reporter is handed to InstallTask, which runs on the executor's thread, so
                // each update is posted with runOnUiThread; installUpdateApp is captured, which is
                // why that local is assigned exactly once.
                runOnUiThread(new ProgressUpdateRunnable(MainActivity.this, installUpdateApp, progress));
                return UnitValue.INSTANCE;
            }
        }
        ProgressReporter installProgressOutput = new ProgressReporter();
        
        // Checks run in order: storage permission, then free space as last computed by
        // refreshStatus, then, on Android O and later, permission to install packages. A failure
        // stops the flow here; only the storage request has a callback in this activity that
        // resumes it.
        if (!hasStoragePermission()) {
            requestStoragePermission();
        } else {
            if (!views.remainingCapacityCheckbox.isChecked()) {
                DialogBuilder dialog = new DialogBuilder(this, null, 2);
                DialogBuilder.title(dialog, R.string.need_space_on_device_title, null, 2);
                DialogBuilder.message(dialog, R.string.need_space_on_device_message, null, null, 6);
                DialogBuilder.positiveButton(dialog, R.string.need_space_on_device_positive_button, null, null, 6);
                dialog.cancelable(false);
                dialog.show();
            } else {
                // Without permission to install packages, a dialog is shown and the method returns
                // before the install row is disabled.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
                    DialogBuilder dialog = new DialogBuilder(this, null, 2);
                    DialogBuilder.title(dialog, R.string.manage_package_installation_title, null, 2);
                    DialogBuilder.message(dialog, R.string.manage_package_installation_message, null, null, 6);
                    DialogBuilder.negativeButton(dialog, R.string.manage_package_installation_negative_button, null, null, 6);
                    DialogBuilder.positiveButton(dialog, R.string.manage_package_installation_positive_button, null,
                            new ManageInstallPermissionListener(this), 2);
                    dialog.cancelable(false);
                    dialog.show();
                    return;
                }

                // Disabled first so repeated taps cannot start a second install while this one
                // runs.
                views.installAppLayout.setEnabled(false);
                // shutdown right after execute still lets the submitted task run to completion; it
                // only refuses new tasks and lets the thread end afterward.
                ExecutorService installExecutor = Executors.newSingleThreadExecutor();
                installExecutor.execute(new InstallTask(this, installProgressOutput));
                installExecutor.shutdown();
            }
        }
    }
    
    /**
     * Copies the chosen APK asset into a fresh temporary file, reporting progress as whole
     * percentages, then starts the system installer with REQUEST_CODE_INSTALL. onActivityResult
     * then deletes the temporary folder and launches the app. Any failure is rethrown through
     * sneakyThrow.
     */
    public final void copyApkAndInstall(ProgressFunction<? super Integer, UnitValue> installProgressOutput) {
        try {
            // Create temporary folder.
            File tempFolder = getTempFolder();
            tempFolder.mkdirs();
            // createTempFile adds a unique part to the name, so the new file does not clash with a
            // leftover one.
            File file = File.createTempFile("app", ".apk", tempFolder);

            // Copy the apk from the assets to the temporary file.
            String apkAssetName;
            if (!selectedMod)
            {
              apkAssetName = "install.apk";
            } else {
              apkAssetName = "install_mod.apk";
            }
            // The descriptor is opened only to learn the asset length for the percentage, and it
            // is closed before the stream is opened.
            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(apkAssetName);
            long assetFileLength;
            try {
                assetFileLength = assetFileDescriptor.getLength();
            } catch (Throwable e) {
                // Each resource is closed through StdlibHelpers.closeFinally with the pending
                // throwable on failure or with null on success; on failure the throwable is then
                // rethrown.
                StdlibHelpers.closeFinally(assetFileDescriptor, e);
                throw e;
            }

            StdlibHelpers.closeFinally(assetFileDescriptor, null);

            InputStream input = getAssets().open(apkAssetName);

            try {
                OutputStream output = new FileOutputStream(file);

                try {
                    byte[] buffer = new byte[1024 * 8];
                    // previousPercentDone starts at 0, so the first report is 1%. 100 * totalLen
                    // is a long product. Example: for a 4,000,000-byte asset the first 8192-byte
                    // read gives 0 and reports nothing; the fifth, at 40960 bytes, reports 1.
                    int len, previousPercentDone = 0;
                    long totalLen = 0;
                    // read returns -1 at the end of the asset, which ends the loop.
                    while ((len = input.read(buffer)) > 0) {
                        totalLen += len;
                        output.write(buffer, 0, len);
                        int percentDone = (int)(100 * totalLen / assetFileLength);
                        if (percentDone != previousPercentDone) {
                            installProgressOutput.invoke(percentDone);
                            previousPercentDone = percentDone;
                        }
                    }
                } catch (Throwable e) {
                    StdlibHelpers.closeFinally(output, e);
                    throw e;
                }

                StdlibHelpers.closeFinally(output, null);
            } catch (Throwable e) {
                StdlibHelpers.closeFinally(input, e);
                throw e;
            }

            StdlibHelpers.closeFinally(input, null);

            // Run package installer.
            Intent installIntent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            // From Android N a content URI from the FileProvider with authority
            // packageName.fileprovider is used; older versions pass a file URI.
            installIntent.setData(
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                            FileProviderCompat.getProvider(this, getPackageName() + ".fileprovider").getUriForFile(file) :
                            Uri.fromFile(file)
            );
            // Lets the installer read the content URI; setFlags replaces any flags already on the
            // intent.
            installIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Makes the outcome come back to onActivityResult under REQUEST_CODE_INSTALL.
            installIntent.putExtra(Intent.EXTRA_RETURN_RESULT, true);

            startActivityForResult(installIntent, REQUEST_CODE_INSTALL);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }
    
    /**
     * Copies every file listed in the JSON index infoAssetsFile from assetsFolder into outputPath,
     * keeping relative paths, and reports overall progress from the sizes in that index. The index
     * is an array of objects with name and size; a missing name gives an empty string and a
     * missing size gives 0. Exactly size bytes are written for each file.
     */
    public final void extractAssetFiles(String assetsFolder, String infoAssetsFile, File outputPath, ProgressFunction<? super Integer, UnitValue> installProgressOutput) {
        try {
            // Read the list of files with their sizes.
            InputStream input = getAssets().open(infoAssetsFile);
            ArrayList<AssetEntry> assets;
            try {
                assets = new ArrayList<>();
                JsonReader json = new JsonReader(new InputStreamReader(input, TextCharsets.DEFAULT));
                json.beginArray();
                while (json.hasNext()) {
                    long size = 0;
                    json.beginObject();
                    String name = "";
                    while (json.hasNext()) {
                        String key = json.nextName();
                        if ("name".equals(key)) {
                            name = json.nextString();
                            continue;
                        }
                        if ("size".equals(key)) {
                            size = json.nextLong();
                        }
                    }
                    assets.add(new AssetEntry(name, size));
                    json.endObject();
                }
                json.endArray();
            } catch (Throwable e) {
                StdlibHelpers.closeFinally(input, e);
                throw e;
            }

            StdlibHelpers.closeFinally(input, null);

            // Total of the listed sizes, used as the denominator of every percentage below.
            long allFileSize = 0;
            for (AssetEntry asset : assets) {
                allFileSize += asset.size;
            }

            long readFileSizeSum = 0;
            // Starting at -1 lets the 0% line below report once before any copying.
            long previousPercentDone = -1;
            long percentDone = 100 * readFileSizeSum / allFileSize;
            if (percentDone > previousPercentDone) {
                installProgressOutput.invoke((int) percentDone);
                previousPercentDone = percentDone;
            }

            int bufferSize = 8192;

            byte[] buffer = new byte[bufferSize];
            InputStream assetInput = null;
            try {
                for (AssetEntry asset : assets) {
                    // Names may contain folders, and their parents are created first, so an entry
                    // such as data/a.bin lands in outputPath/data.
                    File file = new File(outputPath, asset.name);
                    File parentFile = file.getParentFile();
                    if (parentFile != null) {
                        parentFile.mkdirs();
                    }
                    FileOutputStream output = new FileOutputStream(file);

                    try {
                        long rem = asset.size;
                        while (rem > 0) {
                            // Each chunk is the smaller of 8192 and the bytes left; a 20,000-byte
                            // file is copied as 8192, 8192, then 3616.
                            int chunkSize = (int) Math.min(bufferSize, rem);
                            if (!(chunkSize <= buffer.length)) {
                                throw new IllegalArgumentException("Failed requirement.");
                            }
                            int toRead = chunkSize;
                            int pos = 0;
                            // Keeps reading until the whole chunk is filled, since one read may
                            // return fewer bytes.
                            while (toRead > 0) {
                                if (assetInput == null) {
                                    assetInput = getAssets().open(assetsFolder + "/" + asset.name);
                                }
                                int len = assetInput.read(buffer, pos, toRead);
                                // The end of a stream opens the current asset, which is how each
                                // asset after the first is opened.
                                if (len < 0) {
                                    assetInput.close();
                                    assetInput = getAssets().open(assetsFolder + "/" + asset.name);
                                }
                                // A read of -1 or 0 adds nothing, so the loop tries again with the
                                // same toRead.
                                if (len > 0) {
                                    pos += len;
                                    toRead -= len;
                                }
                            }
                            output.write(buffer, 0, chunkSize);
                            // The sum follows the index sizes, so after the last chunk it equals
                            // allFileSize and the report reaches 100. Example: with 200,000 bytes
                            // in all, the first 8192-byte chunk reports 4.
                            readFileSizeSum += chunkSize;
                            percentDone = 100 * readFileSizeSum / allFileSize;
                            if (percentDone > previousPercentDone) {
                                installProgressOutput.invoke((int) percentDone);
                                previousPercentDone = percentDone;
                            }
                            rem -= chunkSize;
                        }
                    } catch (Throwable e) {
                        StdlibHelpers.closeFinally(output, e);
                        throw e;
                    }

                    StdlibHelpers.closeFinally(output, null);
                }
            } finally {
                // assetInput is shared across files and stays open between them, so the last
                // stream is closed only here.
                if (assetInput != null) assetInput.close();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Tests for an exact name in the json_info asset folder; a null listing counts as empty, and
     * an IOException is rethrown unchanged.
     */
    public final boolean hasExternalDataInfo() {
        try {
            String[] files = getAssets().list("json_info");
            return StdlibHelpers.contains(files == null ? new String[0] : files, "external_data.json");
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Same lookup as hasExternalDataInfo, for obb.json.
     */
    public final boolean hasObbInfo() {
        try {
            String[] files = getAssets().list("json_info");
            return StdlibHelpers.contains(files == null ? new String[0] : files, "obb.json");
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Android N and later use a target_app folder in the internal cache, which copyApkAndInstall
     * shares through the FileProvider; older versions use .temp in the external cache, pointed to
     * by a file URI. onActivityResult deletes the folder's contents bottom-up after an install.
     */
    public final File getTempFolder() {
        File tempFolder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) tempFolder = new File(this.getCacheDir(), "target_app");
        else tempFolder = new File(this.getExternalCacheDir(), ".temp");

        return tempFolder;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call, so the compiler accepts a checked
        // throwable; the erased cast does nothing at run time, and the original object is thrown.
        // The return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }

    /**
     * Runs onTouchDown on ACTION_DOWN only and leaves every other action to the view.
     */
    public static final class TouchDownListener implements View.OnTouchListener {
        public final NoArgAction<UnitValue> onTouchDown;

        public TouchDownListener(NoArgAction<UnitValue> onTouchDown) {
            this.onTouchDown = onTouchDown;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning true consumes the press, so the view's own touch handling does not see it.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // The action's return value is ignored.
                this.onTouchDown.invoke();
                return true;
            }
            return false;
        }
    }
}
