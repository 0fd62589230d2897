/*
 * Tests that opening a PersistentStorage imports the shared folder's saves and display settings
 * into a runtime folder, publishes later runtime changes back, and adds numbered zip snapshots
 * under ".recovery". The helpers build the shared and runtime folders, open a storage session and
 * turn an IOException into its message. Each test then drives one storage path: import and
 * republish, restore of a newer snapshot, damaged or interrupted restores, refused input, and
 * FileDataTree path checks.
 */
package com.bellevex.asphalt2recomp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/** Saves and recovery snapshots through PersistentStorage on the shared folder, and FileDataTree. */
@RunWith(RobolectricTestRunner.class)
public class PersistentStorageTest {
    /**
     * Save slot folder, relative to both the shared and the runtime folder; the trailing slash
     * lets a file name be appended directly.
     */
    private static final String SLOT = "ms/PSP/SAVEDATA/ULES00719DATA/";
    /**
     * The tests only need these bytes to come back unchanged on the other side.
     */
    private static final byte[] PSF = {0, 'P', 'S', 'F', 1};

    private static File runtime(String name) {
        return new File(TestFiles.context().getFilesDir(), name);
    }

    private static File shared() {
        return new File(TestFiles.sharedStorage(), "asphalt2recomp/data");
    }

    /**
     * Storage access is granted before opening, and prepare runs before the storage is returned;
     * callers close it, and open(runtime).close() counts as one whole session.
     */
    private static PersistentStorage open(File runtime) throws IOException {
        TestFiles.allowStorage(true);
        PersistentStorage storage = PersistentStorage.open(TestFiles.context(), runtime);
        storage.prepare();
        return storage;
    }

    private static void write(File folder, String path, byte[] data) throws IOException {
        File file = new File(folder, path);
        // The mkdirs result is ignored because the slot folder may already exist.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    private static byte[] read(File folder, String path) throws IOException {
        return Files.readAllBytes(new File(folder, path).toPath());
    }

    private static String[] snapshots() {
        // Names carry a zero-padded sequence number, so sorting them as text also sorts them by
        // number and the last entry is the newest snapshot.
        String[] names = new File(shared(), ".recovery").list((dir, name) -> name.startsWith("snapshot-"));
        Arrays.sort(names);
        return names;
    }

    /** Version 1 display settings: two modes, the trial flag and an FNV-1a checksum. */
    private static byte[] settings(boolean goodChecksum) {
        // Layout: the 7-byte tag at 0, set bytes at 8, 12 and 20, and a checksum over bytes 0 to
        // 31 stored at 32 to 35.
        byte[] data = new byte[36];
        System.arraycopy("AS2DSP1".getBytes(), 0, data, 0, 7);
        data[8] = 1;
        data[12] = 2;
        data[20] = 3;
        // FNV-1a 32-bit: start from the offset basis, XOR each byte in, then multiply by the
        // prime, letting int overflow wrap.
        int hash = 0x811C9DC5;
        for (int i = 0; i < 32; i++) hash = (hash ^ (data[i] & 0xFF)) * 16777619;
        // Adding one makes the stored checksum differ from the computed one, so the data no longer
        // verifies.
        if (!goodChecksum) hash++;
        // Little-endian: byte i holds bits 8i to 8i+7 of the hash.
        for (int i = 0; i < 4; i++) data[32 + i] = (byte) (hash >>> (8 * i));
        return data;
    }

    /**
     * Returns "accepted" when the session opens and closes normally, otherwise the refusal
     * message.
     */
    private static String refusal(File runtime) {
        try (PersistentStorage storage = open(runtime)) {
            return "accepted";
        } catch (IOException e) {
            return e.getMessage();
        }
    }

    @Test public void importsPublishesMirrorsAndRepublishesOnlyWhatChanged() throws Exception {
        write(shared(), SLOT + "PARAM.SFO", PSF);
        write(shared(), "display-settings.bin", settings(true));
        File runtime = runtime("runtime");
        try (PersistentStorage storage = open(runtime)) {
            assertArrayEquals(PSF, read(runtime, SLOT + "PARAM.SFO"));
            assertArrayEquals(settings(true), read(runtime, "display-settings.bin"));
            write(runtime, SLOT + "DATA.BIN", new byte[] {7});
            storage.beforeWrite();
            storage.afterWrite();
        }
        assertArrayEquals(new byte[] {7}, read(shared(), SLOT + "DATA.BIN"));
        // One snapshot comes from the import on opening and one from the write inside the session.
        assertEquals(2, snapshots().length);
        // A 19-digit sequence number followed by 32 hex digits.
        assertTrue(snapshots()[1].matches("snapshot-0000000000000000002-[0-9a-f]{32}\\.zip"));

        open(runtime).close();
        // Reopening with nothing changed adds no snapshot and leaves no local recovery copy
        // behind.
        assertEquals("unchanged: nothing restored or published", 2, snapshots().length);
        assertFalse(new File(runtime, ".persistent/local-recovery.zip").exists());

        // This change is made outside any session, so it must be picked up when the storage is
        // next opened.
        write(runtime, SLOT + "DATA.BIN", new byte[] {8});
        open(runtime).close();
        assertArrayEquals(new byte[] {8}, read(shared(), SLOT + "DATA.BIN"));
        // After the reopen above made snapshot 3, the pending marker makes the next open publish
        // again, so the newest name must carry sequence 4.
        write(runtime, ".persistent/pending", new byte[] {1});
        open(runtime).close();
        assertTrue(snapshots()[snapshots().length - 1].startsWith("snapshot-0000000000000000004-"));
    }

    @Test public void newerSnapshotIsRestoredKeepingTheLocalCopy() throws Exception {
        File first = runtime("first");
        File second = runtime("second");
        write(first, SLOT + "PARAM.SFO", PSF);
        open(first).close();
        // Another device restores the snapshot, then saves a newer state.
        try (PersistentStorage storage = open(second)) {
            assertArrayEquals(PSF, read(second, SLOT + "PARAM.SFO"));
            write(second, SLOT + "DATA.BIN", new byte[] {9});
            storage.afterWrite();
        }
        // The first folder is now older than the published snapshot, so it is restored, and its
        // previous contents are kept in local-recovery.zip.
        open(first).close();
        assertArrayEquals(new byte[] {9}, read(first, SLOT + "DATA.BIN"));
        assertTrue(new File(first, ".persistent/local-recovery.zip").isFile());
    }

    @Test public void damagedSnapshotsAreSkippedAndAnInterruptedRestoreIsFinished() throws Exception {
        File runtime = runtime("runtime");
        write(runtime, SLOT + "PARAM.SFO", PSF);
        open(runtime).close();
        File recovery = new File(shared(), ".recovery");
        // Sequence 9 sorts as the newest name; the body has a zip signature but is not a readable
        // archive.
        String damaged = "snapshot-0000000000000000009-" + "0".repeat(32) + ".zip";
        write(recovery, damaged, new byte[] {'P', 'K', 0});
        try (PersistentStorage storage = open(runtime)) {
            storage.afterWrite();
        }
        assertFalse("pruned", new File(recovery, damaged).exists());

        // A restore cut short is completed from restoring.zip before anything else.
        Files.copy(new File(recovery, snapshots()[0]).toPath(), new File(runtime, ".persistent/restoring.zip").toPath());
        new File(runtime, SLOT + "PARAM.SFO").delete();
        open(runtime).close();
        assertArrayEquals(PSF, read(runtime, SLOT + "PARAM.SFO"));
        assertFalse(new File(runtime, ".persistent/restoring.zip").exists());

        // With every snapshot broken, no snapshot can be restored and opening is refused.
        for (String name : snapshots()) write(recovery, name, new byte[] {'P', 'K', 0});
        assertTrue(refusal(runtime).startsWith("No complete recovery snapshot could be read."));
    }

    @Test public void secondSessionsAndInvalidDataAreRefused() throws Exception {
        write(shared(), "display-settings.bin", settings(false));
        assertEquals("Display settings checksum failed.", refusal(runtime("settings")));
        new File(shared(), "display-settings.bin").delete();
        // A slot folder with this name is refused even with a valid PARAM.SFO.
        write(shared(), "ms/PSP/SAVEDATA/ULES00719CON/PARAM.SFO", PSF);
        assertEquals("Invalid owned save slot: ULES00719CON", refusal(runtime("reserved")));
        new File(shared(), "ms/PSP/SAVEDATA/ULES00719CON/PARAM.SFO").delete();
        new File(shared(), "ms/PSP/SAVEDATA/ULES00719CON").delete();
        // (4 << 20) + 1 = 4,194,305 bytes, one byte over 4 MiB.
        write(shared(), SLOT + "DATA.BIN", new byte[(4 << 20) + 1]);
        assertEquals("The persistent data exceeds its size limit.", refusal(runtime("large")));
        new File(shared(), SLOT + "DATA.BIN").delete();
        File runtime = runtime("runtime");
        try (PersistentStorage storage = open(runtime)) {
            // A second open on a runtime folder that is already in use is refused while the first
            // session is still open.
            assertEquals("A game session is already using this data folder.", refusal(runtime));
        }
    }

    /**
     * Returns "written" only if both replace and close succeed.
     */
    private static String treeRefusal(FileDataTree tree, String path) {
        try {
            tree.replace(path).close();
            return "written";
        } catch (IOException e) {
            return e.getMessage();
        }
    }

    @Test public void fileTreeRefusesBadPathsLinksAndBlockedFolders() throws Exception {
        File storage = TestFiles.sharedStorage();
        FileDataTree tree = new FileDataTree(storage);
        // An empty segment, a ".." segment and a trailing slash are each refused.
        assertEquals("Invalid game data filename.", treeRefusal(tree, "a//b"));
        assertEquals("Invalid game data filename.", treeRefusal(tree, "a/../b"));
        assertEquals("Invalid game data filename.", treeRefusal(tree, "a/"));
        // Nine path segments are refused as too deep.
        assertEquals("The game data path is too deep.", treeRefusal(tree, "a/b/c/d/e/f/g/h/i"));
        write(shared(), "file", new byte[] {1});
        assertEquals("A game data folder is blocked by a file.", treeRefusal(tree, "file/x"));
        assertEquals("A game data path is not a folder.", assertThrows(IOException.class,
                () -> tree.list("file/x")).getMessage());
        // The link points back at the storage root.
        Files.createSymbolicLink(new File(shared(), "link").toPath(), storage.toPath());
        assertEquals("Invalid game data location.", treeRefusal(tree, "link/x"));
        assertEquals("A game data entry cannot be a symbolic link.", assertThrows(IOException.class,
                () -> tree.list("")).getMessage());
        new File(shared(), "link").delete();
        new File(storage, "asphalt2recomp/data/file").delete();
        assertEquals("written", treeRefusal(tree, "a/b"));
        File moved = new File(storage, "elsewhere");
        // The data folder is swapped for a link after the tree was created: the existing tree
        // reports it unavailable, and a new tree refuses it.
        assertTrue(new File(storage, "asphalt2recomp/data").renameTo(moved));
        Files.createSymbolicLink(new File(storage, "asphalt2recomp/data").toPath(), moved.toPath());
        assertEquals("The game data folder is unavailable.", treeRefusal(tree, "a/b"));
        assertEquals("A game data folder cannot be a symbolic link.", assertThrows(IOException.class,
                () -> new FileDataTree(storage)).getMessage());
    }
}
