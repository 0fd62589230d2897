/*
 * Tests the rule classes beneath the launcher directly, without an activity: the ISO check through
 * VerifiedFiles.verifyIso, StorageLaunchGate, LauncherStartupPolicy and PerformanceReport. The
 * gate and policy tests each trace one object through a fixed series of calls, so each assertion
 * depends on the calls before it. The report test uses a runtime folder under the app's files
 * directory.
 */
package com.bellevex.asphalt2recomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** The rules under the launcher's jobs: ISO check, storage gate, auto-launch latch, report. */
@RunWith(RobolectricTestRunner.class)
public class LauncherRulesTest {
    /**
     * Turns the check's IOException into its message and success into "verified", while progress
     * collects each reported done count.
     */
    private static String verifyIso(Uri uri, List<Long> progress) {
        try {
            VerifiedFiles.verifyIso(TestFiles.context(), uri, (task, done, total) -> progress.add(done));
            return "verified";
        } catch (IOException e) {
            return e.getMessage();
        }
    }

    @Config(shadows = TestFiles.RealSeek.class)
    @Test public void isoCheckRefusesWrongSizeStreamsCopiesAndFileUris() throws Exception {
        List<Long> progress = new ArrayList<>();
        assertTrue(verifyIso(TestFiles.file("small.iso", 4096), progress)
                .startsWith("This ISO has a different size."));
        // An empty file named as a pipe is refused because it gives no random access.
        assertTrue(verifyIso(TestFiles.file("pipe.iso", 0), progress)
                .startsWith("This provider cannot give the game random access to the ISO."));
        // Neither early refusal reports progress, so size and access are checked before any byte
        // is read.
        assertTrue(progress.isEmpty());
        assertEquals("Choose the ISO again with the document picker.",
                verifyIso(Uri.fromFile(new File("/sdcard/game.iso")), progress));
        // Right size, wrong bytes: read and hashed to the end, then refused.
        assertTrue(verifyIso(TestFiles.file("copy.iso", VerifiedFiles.ISO_BYTES), progress)
                .startsWith("This ISO does not match the supported"));
        // A full read reports progress from 0 up to ISO_BYTES.
        assertEquals(0L, (long) progress.get(0));
        assertEquals(VerifiedFiles.ISO_BYTES, (long) progress.get(progress.size() - 1));
    }

    @Test public void storageGateKeepsOneRequestAndStartsOnlyOnAGrant() {
        StorageLaunchGate gate = new StorageLaunchGate(false);
        // With access already held, play starts at once.
        assertEquals(StorageLaunchGate.Action.START, gate.play(true));
        assertEquals(StorageLaunchGate.Action.REQUEST, gate.play(false));
        // While a request is open, more Play presses do nothing, so only one request is ever
        // outstanding.
        assertEquals(StorageLaunchGate.Action.NONE, gate.play(false));
        assertEquals("a permission dialog does not end on resume",
                StorageLaunchGate.Action.NONE, gate.resumed(true));
        assertTrue(gate.waiting());
        // A denial closes the request without starting; a later grant result is then ignored.
        assertEquals(StorageLaunchGate.Action.NONE, gate.result(false));
        assertFalse(gate.waiting());
        assertEquals(StorageLaunchGate.Action.NONE, gate.result(true));

        // The two-argument play also asks; the first resume with access starts the game, and a
        // second resume does nothing.
        assertEquals(StorageLaunchGate.Action.REQUEST, gate.play(false, true));
        assertEquals(StorageLaunchGate.Action.START, gate.resumed(true));
        assertEquals(StorageLaunchGate.Action.NONE, gate.resumed(true));

        // Only these two mixes of the three flags ask for the settings screen; the other two do
        // not.
        assertTrue(StorageLaunchGate.settingsRequest(true, false, true));
        assertTrue(StorageLaunchGate.settingsRequest(false, true, false));
        assertFalse(StorageLaunchGate.settingsRequest(false, true, true));
        assertFalse(StorageLaunchGate.settingsRequest(false, false, false));
    }

    @Test public void autoLaunchLatchGrantsOnceAndOnlyWhenReady() {
        LauncherStartupPolicy policy = new LauncherStartupPolicy(false);
        // The latch opens only when both arguments are true, and only the first such call gets
        // true.
        assertFalse(policy.ready(true, false));
        assertFalse(policy.ready(false, true));
        assertTrue(policy.ready(true, true));
        assertFalse(policy.ready(true, true));
        LauncherStartupPolicy returned = new LauncherStartupPolicy(false);
        // After returnedFromGame, or when built with true, the latch never opens.
        returned.returnedFromGame();
        assertFalse(returned.ready(true, true));
        assertFalse(new LauncherStartupPolicy(true).ready(true, true));
    }

    @Test public void reportNeedsALogKeepsSettingsAndSkipsLinksOutOfTheFolder() throws Exception {
        File runtime = new File(TestFiles.context().getFilesDir(), "runtime");
        runtime.mkdirs();
        // A folder with no logs is refused with a message instead of an empty report.
        assertEquals("Play the game briefly before saving a performance report.", assertThrows(IOException.class,
                () -> PerformanceReport.write(runtime, new ByteArrayOutputStream(), "")).getMessage());
        Files.write(new File(runtime, "display-settings.bin").toPath(), new byte[] {1});
        Files.write(new File(runtime, "performance.jsonl").toPath(), new byte[] {2});
        // Resetting the session logs keeps display settings but leaves nothing to report.
        PerformanceReport.resetSessionLogs(runtime);
        assertFalse(PerformanceReport.available(runtime));
        assertTrue(new File(runtime, "display-settings.bin").isFile());

        File outside = new File(TestFiles.context().getFilesDir(), "secret.txt");
        Files.write(outside.toPath(), "secret".getBytes());
        // A link in the runtime folder points to a file outside it.
        Files.createSymbolicLink(new File(runtime, "android-native.log").toPath(), outside.toPath());
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        PerformanceReport.write(runtime, zip, "model=x\n");
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) names.add(entry.getName());
        }
        // The linked log is left out of the zip, so nothing outside the folder is copied in.
        assertEquals("[device.txt, display-settings.bin]", names.toString());
        // Reset fails with the link present and the file it points to is left in place.
        assertThrows(IOException.class, () -> PerformanceReport.resetSessionLogs(runtime));
        assertTrue(outside.isFile());
    }
}
