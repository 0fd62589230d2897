/*
 * Robolectric tests that drive LauncherActivity through its screen: they find views by button text
 * or by the polite live region, click buttons, feed activity and permission results, and run the
 * main looper until background work re-enables "Choose ISO". Tests share app state through
 * SharedPreferences, the app's files directory and the TestFiles storage switch. The verified
 * helper sets private launcher fields by reflection so Play can be tested without a real ISO
 * check. Two tests hold the VerifiedFiles class lock to hold back the start-up check while they
 * inspect or change the launcher.
 */
package com.bellevex.asphalt2recomp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    /**
     * Request codes the launcher's intents are expected to carry; assertGameStarted checks
     * PLAY_GAME and the below-API-30 test checks STORAGE_ACCESS.
     */
    private static final int PICK_ISO = 100;
    private static final int PLAY_GAME = 101;
    private static final int SAVE_REPORT = 102;
    private static final int STORAGE_ACCESS = 103;

    /** A provider that gives no persistable grant. */
    @Implements(ContentResolver.class)
    public static final class RefusingResolver extends ShadowContentResolver {
        /**
         * Throwing here sends the launcher down its refusal path, which
         * providerWithoutAPersistableGrantIsRefused checks through the dialog text.
         */
        @Implementation @Override protected void takePersistableUriPermission(Uri uri, int flags) {
            throw new SecurityException("No persistable grant");
        }
    }

    /**
     * Depth-first, pre-order search: the view itself is tested before its children, and children
     * are tried in index order, so the first match in tree order wins; null means nothing matched.
     */
    private static View find(View view, java.util.function.Predicate<View> match) {
        if (match.test(view)) return view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Matches on the exact visible label, so a changed label makes the returned value null and the
     * caller fails with a NullPointerException rather than a clear assertion.
     */
    private static Button button(Activity activity, String text) {
        return (Button) find(activity.getWindow().getDecorView(),
                view -> view instanceof Button && text.equals(((Button) view).getText().toString()));
    }

    /**
     * The status line is found by its polite accessibility live region rather than by an id; the
     * first such view in tree order is cast to TextView.
     */
    private static String status(Activity activity) {
        return ((TextView) find(activity.getWindow().getDecorView(), view ->
                view.getAccessibilityLiveRegion() == View.ACCESSIBILITY_LIVE_REGION_POLITE))
                .getText().toString();
    }

    /** Runs what the workers post, one task at a time, until the launcher is no longer busy. */
    private static List<String> await(Activity launcher) throws InterruptedException {
        // A status is recorded after every single task, so short-lived messages such as progress
        // percentages are caught; idling the looper in one go would skip them.
        List<String> statuses = new ArrayList<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // An enabled "Choose ISO" is the sign the launcher is no longer busy; after 4000 rounds
        // the loop gives up silently, which bounds idle waiting near 20 seconds, and the caller's
        // assertions then fail.
        for (int i = 0; i < 4000 && !button(launcher, "Choose ISO").isEnabled(); i++) {
            // An idle main looper means the worker thread has not posted yet, so the test thread
            // sleeps briefly to let it.
            if (looper.isIdle()) Thread.sleep(5);
            else {
                looper.runOneTask();
                statuses.add(status(launcher));
            }
        }
        // Runs whatever is still queued once the launcher is free, without recording statuses.
        looper.idle();
        return statuses;
    }

    /**
     * Reads the most recent AlertDialog; if none was shown, the lookup yields null and this
     * throws.
     */
    private static String dialog() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** The state that only a passing image and ISO check sets. */
    private static void verified(LauncherActivity launcher, Uri iso) {
        // The field and method names are resolved at run time, so renaming them in
        // LauncherActivity breaks these tests only when they run.
        ReflectionHelpers.setField(launcher, "verifiedUri", iso);
        ReflectionHelpers.setField(launcher, "verifiedImage", VerifiedFiles.imageFile(launcher));
        // Without this refresh the buttons would keep the state they had before the fields were
        // set, and Play would stay off.
        ReflectionHelpers.callInstanceMethod(launcher, "refreshButtons");
    }

    private static LauncherActivity started() throws InterruptedException {
        // setup runs the create, start and resume steps; await then lets the start-up check finish
        // before the test goes on.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        await(launcher);
        return launcher;
    }

    private static void assertGameStarted(LauncherActivity launcher, Uri iso) {
        // Taking the next started activity also removes it from the queue, so a second call sees
        // only later starts.
        ShadowActivity.IntentForResult game = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(GameActivity.class.getName(), game.intent.getComponent().getClassName());
        assertEquals(PLAY_GAME, game.requestCode);
        assertEquals(iso, game.intent.getData());
        assertTrue((game.intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(VerifiedFiles.imageFile(launcher).getAbsolutePath(),
                game.intent.getStringExtra("image_path"));
    }

    /**
     * With the lock held, the screen must already show the preparing status with both buttons off;
     * after release, the check must report both 0% and 100% and end with Choose ISO on and Play
     * off.
     */
    @Test public void startShowsTheScreenAndPreparesTheGameImage() throws Exception {
        // An image of the right size that is not the game is checked, then refused.
        File image = VerifiedFiles.imageFile(TestFiles.context());
        // The image's parent folder may not exist yet in a fresh files directory.
        image.getParentFile().mkdirs();
        try (RandomAccessFile file = new RandomAccessFile(image, "rw")) {
            // Only the length is set, giving a file of the expected size without writing the
            // game's contents.
            file.setLength(VerifiedFiles.IMAGE_BYTES);
        }
        LauncherActivity launcher;
        // Holding the verifier's lock keeps the check from starting before the first look.
        synchronized (VerifiedFiles.class) {
            launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
            assertTrue(find(launcher.getWindow().getDecorView(), view -> view instanceof TextView
                    && "Recomp Settings test".equals(((TextView) view).getText().toString())) != null);
            assertEquals("Preparing game files…", status(launcher));
            assertFalse(button(launcher, "Choose ISO").isEnabled());
            assertFalse(button(launcher, "Play").isEnabled());
        }
        List<String> statuses = await(launcher);
        // The list of seen statuses is the failure message, so a missing step shows what appeared
        // instead.
        assertTrue(statuses.toString(), statuses.contains("Checking game files… 0%"));
        assertTrue(statuses.toString(), statuses.contains("Checking game files… 100%"));
        // The APK here has no game image asset.
        assertEquals("asphalt-image.elf", status(launcher));
        assertTrue(button(launcher, "Choose ISO").isEnabled());
        assertFalse(button(launcher, "Play").isEnabled());
    }

    @Test public void savedStateWinsOverPreferencesForTheCurrentIso() throws Exception {
        // First case: with no saved state, the launcher takes the ISO from preferences and puts it
        // into its own saved state.
        TestFiles.context().getSharedPreferences(LauncherActivity.PREFERENCES, Context.MODE_PRIVATE)
                .edit().putString(LauncherActivity.ISO_URI, "content://test.files/kept.iso").commit();
        Bundle out = new Bundle();
        Robolectric.buildActivity(LauncherActivity.class).setup().saveInstanceState(out);
        assertEquals("content://test.files/kept.iso", out.getString(LauncherActivity.ISO_URI));

        Bundle saved = new Bundle();
        // A null string still creates the key, which the launcher must tell apart from a missing
        // key: here the saved null wins over kept.iso in preferences.
        saved.putString(LauncherActivity.ISO_URI, null);
        out = new Bundle();
        Robolectric.buildActivity(LauncherActivity.class).setup(saved).saveInstanceState(out);
        assertTrue(out.containsKey(LauncherActivity.ISO_URI));
        assertNull(out.getString(LauncherActivity.ISO_URI));
    }

    @Test public void chosenIsoMustBeAContentUriAndStartsVerification() throws Exception {
        LauncherActivity launcher = started();
        button(launcher, "Choose ISO").performClick();
        Intent picker = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // A file URI is turned down with a dialog before any check starts.
        shadowOf(launcher).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("file:///sdcard/game.iso")));
        assertEquals("Choose the ISO from your device's Files app.", dialog());

        Uri iso = TestFiles.file("game.iso", 4096);
        shadowOf(launcher).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(iso));
        // Choose ISO is off right after the result, showing the check has started.
        assertFalse("verifying", button(launcher, "Choose ISO").isEnabled());
        // The persistable grant is taken before the check, so it is already recorded here.
        assertEquals(iso, launcher.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        // The check of this 4096-byte file runs to its end; the chosen URI must still be in saved
        // state afterwards.
        await(launcher);
        Bundle out = new Bundle();
        launcher.onSaveInstanceState(out);
        assertEquals(iso.toString(), out.getString(LauncherActivity.ISO_URI));
    }

    /**
     * The refusing shadow replaces the content resolver's shadow for this test only.
     */
    @Config(shadows = RefusingResolver.class)
    @Test public void providerWithoutAPersistableGrantIsRefused() throws Exception {
        LauncherActivity launcher = started();
        button(launcher, "Choose ISO").performClick();
        shadowOf(launcher).receiveResult(shadowOf(launcher).getNextStartedActivity(),
                Activity.RESULT_OK, new Intent().setData(TestFiles.file("game.iso", 4096)));
        assertTrue(dialog().startsWith("This file provider could not keep access to the ISO."));
        // After the refusal the launcher is not left busy, so another ISO can be chosen.
        assertTrue(button(launcher, "Choose ISO").isEnabled());
    }

    @Test public void playStartsTheGameAtOnceWithStorageAccess() throws Exception {
        TestFiles.allowStorage(true);
        LauncherActivity launcher = started();
        Uri iso = TestFiles.file("game.iso", 4096);
        verified(launcher, iso);
        assertTrue(button(launcher, "Play").isEnabled());
        button(launcher, "Play").performClick();
        assertGameStarted(launcher, iso);
        // Play stays off while the started game is out.
        assertFalse(button(launcher, "Play").isEnabled());
    }

    @Test public void playBelowApi30AsksForThePermissionAndLaunchesOnTheGrant() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // Faking API 29 selects the runtime permission path; the finally block puts the real value
        // back so later tests see the configured level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        try {
            LauncherActivity launcher = started();
            Uri iso = TestFiles.file("game.iso", 4096);
            verified(launcher, iso);
            button(launcher, "Play").performClick();
            ShadowActivity.PermissionsRequest request = shadowOf(launcher).getLastRequestedPermission();
            assertEquals(STORAGE_ACCESS, request.requestCode);
            assertTrue(java.util.Arrays.asList(request.requestedPermissions)
                    .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
            assertFalse(button(launcher, "Play").isEnabled());
            // The grant is also made on the application shadow, so a permission check after the
            // result sees it as held.
            shadowOf(launcher.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // 0 is PackageManager.PERMISSION_GRANTED, given for both result entries.
            launcher.onRequestPermissionsResult(STORAGE_ACCESS, request.requestedPermissions, new int[] {0, 0});
            assertGameStarted(launcher, iso);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test public void playFromApi30OpensAllFilesAccessAndLaunchesOnlyWhenGranted() throws Exception {
        TestFiles.allowStorage(false);
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        LauncherActivity launcher = controller.get();
        await(launcher);
        Uri iso = TestFiles.file("game.iso", 4096);
        verified(launcher, iso);
        button(launcher, "Play").performClick();
        Intent settings = shadowOf(launcher).getNextStartedActivity();
        // From API 30 Play opens the all-files-access settings screen instead of a permission
        // dialog.
        assertEquals("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", settings.getAction());
        assertFalse(button(launcher, "Play").isEnabled());
        // Cancelling and then resuming with storage still denied must start nothing and turn Play
        // back on.
        shadowOf(launcher).receiveResult(settings, Activity.RESULT_CANCELED, null);
        controller.pause().resume();
        assertNull("no access, no game", shadowOf(launcher).getNextStartedActivity());
        assertTrue(button(launcher, "Play").isEnabled());

        button(launcher, "Play").performClick();
        // Drops the second settings intent so the next queued start is the game.
        shadowOf(launcher).getNextStartedActivity();
        controller.pause();
        // Access is granted while paused, so the resume that follows finds it and starts the game.
        TestFiles.allowStorage(true);
        controller.resume();
        assertGameStarted(launcher, iso);
    }

    @Test public void autoLaunchHappensOnceForARestoredIso() throws Exception {
        TestFiles.allowStorage(true);
        Uri iso = TestFiles.file("game.iso", 4096);
        TestFiles.context().getSharedPreferences(LauncherActivity.PREFERENCES, Context.MODE_PRIVATE)
                .edit().putString(LauncherActivity.ISO_URI, iso.toString()).commit();
        ActivityController<LauncherActivity> controller;
        // Holding the verifier's lock keeps the start-up check running while its success is set.
        synchronized (VerifiedFiles.class) {
            controller = Robolectric.buildActivity(LauncherActivity.class).setup();
            LauncherActivity launcher = controller.get();
            // The start-up check is held by the lock, so busy is cleared by hand to let
            // maybeAutoLaunch act.
            ReflectionHelpers.setField(launcher, "busy", false);
            verified(launcher, iso);
            ReflectionHelpers.callInstanceMethod(launcher, "maybeAutoLaunch");
            assertGameStarted(launcher, iso);
            // Clears the queue so the second half sees only starts made after the rebuild.
            shadowOf(launcher).getNextStartedActivity();
            // recreate hands saved state to a new instance; given the same verified state, that
            // instance must not launch again.
            controller.recreate();
            launcher = controller.get();
            ReflectionHelpers.setField(launcher, "busy", false);
            verified(launcher, iso);
            ReflectionHelpers.callInstanceMethod(launcher, "maybeAutoLaunch");
            assertNull(shadowOf(launcher).getNextStartedActivity());
        }
    }

    @Test public void gameResultShowsItsMessageAndTurnsPlayBackOn() throws Exception {
        TestFiles.allowStorage(true);
        LauncherActivity launcher = started();
        verified(launcher, TestFiles.file("game.iso", 4096));
        button(launcher, "Play").performClick();
        Intent game = shadowOf(launcher).getNextStartedActivity();
        assertFalse(button(launcher, "Play").isEnabled());
        shadowOf(launcher).receiveResult(game, Activity.RESULT_OK,
                new Intent().putExtra("session_message", "Folder sync pending: full."));
        assertEquals("Folder sync pending: full.", dialog());
        assertTrue(button(launcher, "Play").isEnabled());
    }

    @Test public void runningGameProcessIsBroughtBackWithoutVerifying() throws Exception {
        TestFiles.gameProcessRunning();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // One idle pass is enough here because no background check is expected.
        shadowOf(Looper.getMainLooper()).idle();
        Intent game = shadowOf(launcher).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertEquals("Returning to your game…", status(launcher));
        // The launcher brings the game back, and the missing startup entry under the files
        // directory shows the start-up work did not run.
        assertFalse(new File(launcher.getFilesDir(), "startup").exists());
    }

    @Test public void performanceReportZipsDeviceInfoAndLogTails() throws Exception {
        File runtime = new File(TestFiles.context().getFilesDir(), "runtime");
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        LauncherActivity launcher = controller.get();
        await(launcher);
        // No logs exist yet, so the report button starts off.
        assertFalse(button(launcher, "Save performance report").isEnabled());
        runtime.mkdirs();
        // The log is 10 bytes over the limit, with a marker byte at its end to prove the tail is
        // kept.
        byte[] log = new byte[PerformanceReport.MAX_LOG_BYTES + 10];
        log[log.length - 1] = 'x';
        Files.write(new File(runtime, "android-native.log").toPath(), log);
        Files.write(new File(runtime, "display-timing.txt").toPath(), "60".getBytes());
        // Pausing and resuming makes the launcher look at the runtime folder again and enable the
        // button.
        controller.pause().resume();
        assertTrue(button(launcher, "Save performance report").isEnabled());

        button(launcher, "Save performance report").performClick();
        Intent create = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        shadowOf(launcher).receiveResult(create, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("file:///sdcard/report.zip")));
        // A file URI result is ignored, so the launcher stays free.
        assertTrue("a file URI is ignored", button(launcher, "Choose ISO").isEnabled());

        Uri first = Uri.parse("content://test.files/first.zip");
        Uri destination = Uri.parse("content://test.files/report.zip");
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // The first destination gets a throwaway stream; only the second report's bytes are read.
        shadowOf(launcher.getContentResolver()).registerOutputStream(first, new ByteArrayOutputStream());
        shadowOf(launcher.getContentResolver()).registerOutputStream(destination, zip);
        shadowOf(launcher).receiveResult(create, Activity.RESULT_OK, new Intent().setData(first));
        // Chosen while the first report is still being saved, the second waits for it.
        shadowOf(launcher).receiveResult(create, Activity.RESULT_OK, new Intent().setData(destination));
        // The second pick waits behind the first save, so the saving status still shows.
        assertEquals("Saving performance report…", status(launcher));
        await(launcher);
        assertEquals("Performance report saved.", status(launcher));

        List<String> names = new ArrayList<>();
        byte[] nativeLog = null;
        try (ZipInputStream in = new ZipInputStream(new java.io.ByteArrayInputStream(zip.toByteArray()))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                names.add(entry.getName());
                if (entry.getName().equals("android-native.log")) nativeLog = in.readAllBytes();
            }
        }
        // device.txt comes first, then the log files in this order.
        assertEquals("[device.txt, android-native.log, display-timing.txt]", names.toString());
        byte[] marker = "[Earlier log bytes omitted]\n".getBytes();
        assertArrayEquals(marker, java.util.Arrays.copyOf(nativeLog, marker.length));
        // Worked example: the input is MAX_LOG_BYTES + 10 bytes, its first 10 are dropped, and the
        // marker is put in front.
        assertEquals(marker.length + PerformanceReport.MAX_LOG_BYTES, nativeLog.length);
        assertEquals('x', nativeLog[nativeLog.length - 1]);
    }
}
