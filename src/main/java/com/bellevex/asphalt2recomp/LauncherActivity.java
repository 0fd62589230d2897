/*
 * Drives the launcher screen. On creation it restores the chosen ISO URI from saved state or
 * preferences. If a game process is already running it brings that game forward; otherwise it
 * verifies the game files on a background thread and then enables Play. Play passes through a
 * storage gate before the game activity starts for a result, and returns from the game, the
 * permission screen and the document picker all arrive in onActivityResult. The busy and launching
 * flags keep these flows apart: while busy, report exports wait in pendingReport and launches are
 * refused, and background results are posted to the main handler and dropped once onDestroy sets
 * cancelled.
 */
package com.bellevex.asphalt2recomp;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class LauncherActivity extends Activity {
    /**
     * PREFERENCES names the private preferences file. ISO_URI is both its key for the last
     * successfully verified ISO and the saved-instance key for the current one.
     */
    static final String PREFERENCES = "launcher";
    static final String ISO_URI = "iso_uri";
    /**
     * Request codes for startActivityForResult. onActivityResult dispatches on them, so they must
     * stay distinct from each other and from STORAGE_ACCESS below.
     */
    private static final int PICK_ISO = 100;
    private static final int PLAY_GAME = 101;
    private static final int SAVE_REPORT = 102;
    /**
     * Saved-instance keys; onCreate reads back what onSaveInstanceState writes under these names.
     */
    private static final String PENDING_REPORT = "pending_report";
    private static final String AUTO_CONSUMED = "auto_launch_consumed";

    /**
     * Background threads post every view update here, because views may only be touched on the
     * main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Set once in onDestroy and never reset. Worker threads and posted callbacks check it so that
     * nothing updates a destroyed activity.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();

    private StorageLaunchGate storageGate;
    /**
     * True when the storage gate ended in START but the launch could not run yet.
     * launchAfterStorage consumes it once files are verified and nothing is busy, and it survives
     * recreation through STORAGE_ACCEPTED.
     */
    private boolean launchAfterPermission;
    private TextView status;
    private ProgressBar progress;
    private Button choose;
    private Button play;
    private Button report;
    /**
     * verifiedImage and verifiedUri are cleared together at the start of verify and set together
     * only on success. Play and launchGame need both, so a verify with a null URI leaves Play
     * disabled.
     */
    private File verifiedImage;
    private Uri verifiedUri;
    /**
     * The URI being verified or last chosen, saved across recreation even before it is verified.
     * Preferences hold only a URI that passed verification.
     */
    private Uri currentUri;
    /**
     * Report destination chosen while another operation was busy; it is exported once that
     * operation finishes.
     */
    private Uri pendingReport;
    /**
     * True only when a URI was restored at creation. Choosing an ISO, pressing Play, a failed
     * verify or a return from the game clears it, so maybeAutoLaunch acts only on the startup
     * path.
     */
    private boolean autoEligible;
    private LauncherStartupPolicy startup;
    /**
     * busy means a verification or report export is running; launching means the game activity was
     * started and its result has not come back.
     */
    private boolean busy;
    private boolean launching;
    private static final String STORAGE_WAITING = "storage_waiting";
    private static final String STORAGE_ACCEPTED = "storage_accepted";
    private static final String STORAGE_SETTINGS = "storage_settings";
    private static final int STORAGE_ACCESS = 103;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        storageGate = new StorageLaunchGate(
                saved != null && saved.getBoolean(STORAGE_WAITING, false),
                saved != null && saved.getBoolean(STORAGE_SETTINGS, false));
        launchAfterPermission = saved != null && saved.getBoolean(STORAGE_ACCEPTED, false);
        // The views must exist before verify or foregroundExistingGame touch status and the
        // buttons.
        buildLayout();
        if (saved != null && saved.getString(PENDING_REPORT) != null) {
            pendingReport = Uri.parse(saved.getString(PENDING_REPORT));
        }
        // onSaveInstanceState always writes ISO_URI, even as null, so containsKey is true after
        // any recreation. A recreated activity that had no URI therefore does not fall back to the
        // preferences value.
        String restored = saved != null && saved.containsKey(ISO_URI)
                ? saved.getString(ISO_URI) : preferences().getString(ISO_URI, null);
        // Restoring the consumed flag stops an auto-launch that already happened from repeating
        // after rotation.
        startup = new LauncherStartupPolicy(saved != null && saved.getBoolean(AUTO_CONSUMED, false));
        autoEligible = restored != null;
        currentUri = restored == null ? null : Uri.parse(restored);
        // When the game process is alive, the launcher reattaches instead of verifying again.
        // Otherwise it verifies, and a null URI means only the image is prepared.
        if (!foregroundExistingGame(restored)) verify(restored == null ? null : Uri.parse(restored));
    }

    private SharedPreferences preferences() {
        return getSharedPreferences(PREFERENCES, MODE_PRIVATE);
    }

    private void buildLayout() {
        getWindow().setStatusBarColor(Color.rgb(15, 20, 28));
        getWindow().setNavigationBarColor(Color.rgb(15, 20, 28));
        ScrollView page = new ScrollView(this);
        page.setFillViewport(true);
        page.setBackgroundColor(Color.rgb(15, 20, 28));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_VERTICAL);
        // The base padding is kept in the closure, so each inset dispatch recomputes padding plus
        // insets instead of adding insets repeatedly.
        int padding = dp(28);
        root.setPadding(padding, padding, padding, padding);
        page.addView(root, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        page.setOnApplyWindowInsetsListener((view, insets) -> {
            root.setPadding(padding + insets.getSystemWindowInsetLeft(),
                    padding + insets.getSystemWindowInsetTop(),
                    padding + insets.getSystemWindowInsetRight(),
                    padding + insets.getSystemWindowInsetBottom());
            return insets;
        });

        root.addView(text("Asphalt Urban GT 2", 30, Color.WHITE));
        add(root, text("Recomp Settings test", 16, Color.rgb(126, 187, 255)), 8);
        add(root, text("Choose your original Asphalt Urban GT 2 Europe "
                + "(ULES00719) ISO to begin.", 17, Color.rgb(225, 230, 239)), 30);

        choose = new Button(this);
        choose.setText("Choose ISO");
        choose.setOnClickListener(view -> chooseIso());
        add(root, choose, 8);

        play = new Button(this);
        play.setText("Play");
        play.setEnabled(false);
        play.setOnClickListener(view -> playRequested());
        add(root, play, 8);

        report = new Button(this);
        report.setText("Save performance report");
        report.setOnClickListener(view -> saveReport());
        // Enabled only when the runtime folder already holds a log from an earlier session.
        report.setEnabled(PerformanceReport.available(new File(getFilesDir(), "runtime")));
        add(root, report, 8);

        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // A scale of 1000 matches the per-mille value computed in verify's progress callback.
        progress.setMax(1000);
        add(root, progress, 20);
        status = text("Preparing game files…", 15, Color.rgb(225, 230, 239));
        // A live region makes screen readers announce each status change.
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        add(root, status, 10);
        add(root, text("Saves and Recomp Settings are created automatically in "
                + "Internal storage/asphalt2recomp/data. Play asks for storage "
                + "access when needed.\n\nYour ISO stays on this device. "
                + "It is not included in this app. Minimize the game to resume it later.",
                14, Color.rgb(162, 174, 192)), 28);
        setContentView(page);
        // Requests an inset pass so the listener pads the first layout as well.
        page.requestApplyInsets();
    }

    private TextView text(String value, int sp, int color) {
        TextView item = new TextView(this);
        item.setText(value);
        item.setTextSize(sp);
        item.setTextColor(color);
        return item;
    }

    private void add(LinearLayout root, View view, int topDp) {
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        parameters.topMargin = dp(topDp);
        root.addView(view, parameters);
    }

    private int dp(int value) {
        // Converts dp to pixels, rounded. For example, at density 2.75, dp(28) = round(77.0) = 77.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override protected void onResume() {
        super.onResume();
        refreshReportButton();
        // Handles a return from a storage settings screen. It does nothing unless the gate is
        // waiting.
        storageReturned(true);
    }

    private void refreshReportButton() {
        if (report != null) {
            // Also disabled while busy, so a report export cannot begin during verification or
            // another export.
            report.setEnabled(!busy && PerformanceReport.available(new File(getFilesDir(), "runtime")));
        }
    }

    private void refreshButtons() {
        choose.setEnabled(!busy);
        // Play needs verified files, no running operation, no launch in flight, and a gate that is
        // not waiting for a permission answer.
        play.setEnabled(!busy && !launching && verifiedUri != null && verifiedImage != null
                && !storageGate.waiting());
        refreshReportButton();
    }

    private void maybeAutoLaunch() {
        // startup.ready is evaluated last, so its one-shot is consumed only when every other
        // condition already holds.
        if (autoEligible && !busy && !launching
                && startup.ready(verifiedUri != null && verifiedImage != null,
                        StorageAccess.allowed(this))) {
            launchGame();
        }
    }

    /**
     * Looks for a process of this uid named package plus ":game". If one is found, it restarts
     * GameActivity with the intent flags from gameIntent and the image path from
     * VerifiedFiles.imageFile, without verifying. It sets launching so Play stays off until the
     * PLAY_GAME result arrives, and it closes the auto-launch latch.
     */
    private boolean foregroundExistingGame(String persisted) {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        if (manager == null) return false;
        List<ActivityManager.RunningAppProcessInfo> processes =
                manager.getRunningAppProcesses();
        if (processes == null) return false;
        String gameProcess = getPackageName() + ":game";
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.uid == android.os.Process.myUid() && gameProcess.equals(process.processName)) {
                startup.returnedFromGame();
                Intent intent = gameIntent(persisted == null ? null : Uri.parse(persisted),
                        VerifiedFiles.imageFile(this));
                launching = true;
                status.setText("Returning to your game…");
                startActivityForResult(intent, PLAY_GAME);
                return true;
            }
        }
        return false;
    }

    private void playRequested() {
        // Rechecks the same conditions that enable Play, because the click handler runs whatever
        // the button state.
        if (busy || launching || verifiedUri == null || verifiedImage == null) return;
        // A user-requested play ends auto-launch eligibility for this activity.
        autoEligible = false;
        startup.returnedFromGame();
        boolean directSettings = StorageAccess.settingsRoute(this);
        // The gate decides from the current permission and the route. Any action other than START
        // or REQUEST changes nothing here.
        StorageLaunchGate.Action action = storageGate.play(StorageAccess.allowed(this), directSettings);
        if (action == StorageLaunchGate.Action.START) {
            launchGame();
        } else if (action == StorageLaunchGate.Action.REQUEST) {
            // Refreshing before the request disables Play while the gate waits for an answer.
            refreshButtons();
            try {
                StorageAccess.request(this, STORAGE_ACCESS, directSettings);
            } catch (RuntimeException exception) {
                // If the request screen cannot be opened, cancelling the gate keeps Play from
                // staying disabled.
                storageGate.cancel();
                refreshButtons();
                showError("Android could not open storage access settings. Try Play again.");
            }
        }
    }

    /**
     * settingsReturn is true when called from onResume, after a possible visit to settings, and
     * false for a permission or activity result. The gate's resumed and result methods handle
     * those two cases.
     */
    private void storageReturned(boolean settingsReturn) {
        if (storageGate == null || !storageGate.waiting()) return;
        StorageLaunchGate.Action action = settingsReturn
                ? storageGate.resumed(StorageAccess.allowed(this))
                : storageGate.result(StorageAccess.allowed(this));
        // While the gate still waits, nothing is decided. Once it settles, a START outcome is
        // recorded and tried at once; if files are not ready, the verify success path tries again.
        if (storageGate.waiting()) return;
        launchAfterPermission = action == StorageLaunchGate.Action.START;
        refreshButtons();
        launchAfterStorage();
    }

    private void launchAfterStorage() {
        if (!launchAfterPermission || busy || launching || verifiedUri == null
                || verifiedImage == null) return;
        launchAfterPermission = false;
        launchGame();
    }

    /**
     * Permission dialog answers go to the same storage handling as a result from the settings
     * activity.
     */
    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        if (request == STORAGE_ACCESS) storageReturned(false);
    }

    private void exportPendingReport() {
        refreshReportButton();
        // pendingReport is cleared before exporting, so a failed export is not retried in a loop.
        if (busy || pendingReport == null) return;
        Uri destination = pendingReport;
        pendingReport = null;
        exportReport(destination);
    }

    private void saveReport() {
        if (busy) return;
        // Asks the user for a destination document. The chosen URI returns through
        // onActivityResult under SAVE_REPORT.
        Intent request = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        request.addCategory(Intent.CATEGORY_OPENABLE);
        request.setType("application/zip");
        request.putExtra(Intent.EXTRA_TITLE, "Asphalt2-performance.zip");
        try {
            startActivityForResult(request, SAVE_REPORT);
        } catch (RuntimeException exception) {
            showError("The Files app could not save the report.");
        }
    }

    private void exportReport(Uri destination) {
        // Only content URIs are accepted; anything else is ignored without a message.
        if (destination == null || !"content".equals(destination.getScheme())) return;
        if (busy) {
            // While busy, only the most recent destination is kept; an earlier pending one is
            // replaced.
            pendingReport = destination;
            return;
        }
        busy = true;
        refreshButtons();
        status.setText("Saving performance report…");
        File runtime = new File(getFilesDir(), "runtime");
        String version;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
            version = "unknown";
        }
        // The device details are gathered on the main thread before the worker starts and are
        // written as the report's device.txt entry.
        String deviceInfo = "app_version=" + version
                + "\nmodel=" + Build.MODEL
                + "\nmanufacturer=" + Build.MANUFACTURER
                + "\nandroid=" + Build.VERSION.RELEASE
                + "\nabi=" + Arrays.toString(Build.SUPPORTED_ABIS)
                + "\nprocessors=" + Runtime.getRuntime().availableProcessors()
                + "\n";
        new Thread(() -> {
            String result;
            // The "w" mode opens the chosen document for writing. Any I/O or runtime failure
            // becomes a status message instead of crashing the thread.
            try (OutputStream output = getContentResolver().openOutputStream(destination, "w")) {
                if (output == null) throw new IOException("The destination could not be opened.");
                PerformanceReport.write(runtime, output, deviceInfo);
                result = "Performance report saved.";
            } catch (IOException | RuntimeException exception) {
                result = "Could not save the report: " + exception.getMessage();
            }
            String finalResult = result;
            // After busy is cleared, any queued export runs, and then an auto-launch that busy may
            // have blocked is retried.
            main.post(() -> {
                if (cancelled.get()) return;
                busy = false;
                refreshButtons();
                status.setText(finalResult);
                exportPendingReport();
                maybeAutoLaunch();
            });
        }, "Save performance report").start();
    }

    private void chooseIso() {
        if (busy) return;
        autoEligible = false;
        Intent request = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        request.addCategory(Intent.CATEGORY_OPENABLE);
        request.setType("*/*");
        // The persistable grant lets takePersistableUriPermission succeed later, so the URI keeps
        // working across restarts.
        request.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        try {
            startActivityForResult(request, PICK_ISO);
        } catch (ActivityNotFoundException exception) {
            showError("No document picker is available. Enable your device's Files app "
                    + "and try again.");
        }
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // The storage request ended through an activity result rather than a permission callback.
        if (request == STORAGE_ACCESS) {
            storageReturned(false);
            return;
        }
        if (request == SAVE_REPORT) {
            if (result == RESULT_OK && data != null) exportReport(data.getData());
            return;
        }
        // The game returned. Launching is cleared and auto-launch is closed. If the image was
        // never verified, as after reattaching through foregroundExistingGame, and no verification
        // is running, the stored ISO is verified. Any session_message from the game is shown in a
        // dialog.
        if (request == PLAY_GAME) {
            startup.returnedFromGame();
            autoEligible = false;
            launching = false;
            refreshButtons();
            if (verifiedImage == null && !busy) verify(preferences().getString(ISO_URI, null) == null
                    ? null : Uri.parse(preferences().getString(ISO_URI, null)));
            String returned = data == null ? null : data.getStringExtra("session_message");
            if (returned != null) showError(returned);
            return;
        }
        if (request != PICK_ISO || result != RESULT_OK || data == null
                || data.getData() == null) return;
        Uri uri = data.getData();
        // Persisted read access is taken only for content URIs, so a picker result with another
        // scheme is refused.
        if (!"content".equals(uri.getScheme())) {
            showError("Choose the ISO from your device's Files app.");
            return;
        }
        try {
            // Keeps read access to the ISO across restarts. A provider that refuses throws
            // SecurityException, and that choice is abandoned.
            getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException exception) {
            showError("This file provider could not keep access to the ISO. Save it "
                    + "to device storage and choose that local file.");
            return;
        }
        verify(uri);
    }

    private void verify(Uri uri) {
        // The old verified state is cleared before the worker starts, so Play cannot launch stale
        // files while verification runs.
        currentUri = uri;
        busy = true;
        verifiedUri = null;
        verifiedImage = null;
        choose.setEnabled(false);
        play.setEnabled(false);
        refreshReportButton();
        progress.setVisibility(View.VISIBLE);
        progress.setProgress(0);
        Context appContext = getApplicationContext();
        new Thread(() -> {
            try {
                // Throwing from the callback once cancelled aborts the verifier. Progress uses
                // long math; for example, done 3 of total 4 gives a bar of 750 of 1000 and the
                // text "75%".
                VerifiedFiles.Progress callback = (phase, done, total) -> {
                    if (cancelled.get()) throw new IOException("Verification cancelled.");
                    int value = (int) (done * 1000L / total);
                    String message = phase + "… " + (done * 100L / total) + "%";
                    main.post(() -> {
                        if (cancelled.get()) return;
                        status.setText(message);
                        progress.setProgress(value);
                    });
                };
                // The image is always prepared, and the ISO is checked only when a URI was
                // supplied.
                File image = VerifiedFiles.prepareImage(appContext, callback);
                if (uri != null) VerifiedFiles.verifyIso(appContext, uri, callback);
                if (cancelled.get()) return;
                main.post(() -> {
                    if (cancelled.get()) return;
                    busy = false;
                    verifiedImage = image;
                    verifiedUri = uri;
                    progress.setVisibility(View.GONE);
                    refreshButtons();
                    status.setText(uri == null ? "Ready. Choose your ISO to continue."
                            : "ISO verified. Tap Play.");
                    if (uri != null) {
                        // After the new URI is stored, the persisted grant for a different earlier
                        // URI is released so grants do not pile up. A grant that is already gone
                        // raises SecurityException, which is ignored.
                        String previous = preferences().getString(ISO_URI, null);
                        preferences().edit().putString(ISO_URI, uri.toString()).apply();
                        if (previous != null && !previous.equals(uri.toString())) {
                            try {
                                getContentResolver().releasePersistableUriPermission(
                                        Uri.parse(previous), Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            } catch (SecurityException ignored) {}
                        }
                    }
                    refreshButtons();
                    // A queued export runs first. If it starts, it sets busy again, so the two
                    // launch calls return, and the export's completion later retries
                    // maybeAutoLaunch.
                    exportPendingReport();
                    launchAfterStorage();
                    maybeAutoLaunch();
                });
            } catch (IOException | RuntimeException exception) {
                main.post(() -> {
                    if (cancelled.get()) return;
                    busy = false;
                    // A failure closes auto-launch and drops any deferred post-permission launch,
                    // so a later success does not start the game unasked.
                    startup.returnedFromGame();
                    autoEligible = false;
                    launchAfterPermission = false;
                    refreshButtons();
                    play.setEnabled(false);
                    progress.setVisibility(View.GONE);
                    status.setText(exception.getMessage() == null
                            ? "The file could not be verified. Choose the ISO again."
                            : exception.getMessage());
                    // The grant is released only for a URI that differs from the stored one, so a
                    // failed re-pick does not revoke access to the ISO that already verified.
                    if (uri != null && !uri.toString().equals(preferences().getString(ISO_URI, null))) {
                        try {
                            getContentResolver().releasePersistableUriPermission(uri,
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        } catch (SecurityException ignored) {}
                    }
                    exportPendingReport();
                });
            }
        }, "Verify game files").start();
    }

    private void launchGame() {
        // Rechecks storage access as well, since the state may have changed after the button was
        // enabled. Closing the startup latch prevents a second automatic launch.
        if (busy || launching || verifiedUri == null || verifiedImage == null
                || !StorageAccess.allowed(this)) return;
        startup.returnedFromGame();
        launching = true;
        refreshButtons();
        startActivityForResult(gameIntent(verifiedUri, verifiedImage), PLAY_GAME);
    }

    private Intent gameIntent(Uri isoUri, File image) {
        Intent launch = new Intent(this, GameActivity.class);
        // The ISO URI travels as the intent data with a read grant. REORDER_TO_FRONT and
        // SINGLE_TOP bring back an existing game activity instead of stacking a new one.
        launch.setData(isoUri);
        launch.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        launch.putExtra("image_path", image.getAbsolutePath());
        return launch;
    }

    private void showError(String message) {
        new AlertDialog.Builder(this)
                .setTitle("Asphalt Urban GT 2")
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    @Override protected void onDestroy() {
        // cancelled is set before pending callbacks are removed, so workers that post afterwards
        // still see it and return.
        cancelled.set(true);
        main.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        // The URI is saved even when it is not yet verified, so verification restarts on it after
        // recreation.
        outState.putString(ISO_URI, currentUri == null ? null : currentUri.toString());
        outState.putString(PENDING_REPORT, pendingReport == null ? null : pendingReport.toString());
        outState.putBoolean(AUTO_CONSUMED, startup != null && startup.consumed());
        outState.putBoolean(STORAGE_WAITING, storageGate != null && storageGate.waiting());
        outState.putBoolean(STORAGE_ACCEPTED, launchAfterPermission);
        outState.putBoolean(STORAGE_SETTINGS, storageGate != null && storageGate.settings());
        super.onSaveInstanceState(outState);
    }

}
