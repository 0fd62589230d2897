/*
 * Tests AndroidDataTree against ExternalStorageProvider, which is registered under the external
 * storage authority and stores its documents in a "primary" folder in the cache. Each test
 * registers the provider first, then builds tree URIs, with or without a persisted grant. One test
 * checks which trees open and with what refusal. The other checks that tree operations work and
 * that PersistentDataStore publishes a save through them. The CurrentQuery shadow makes
 * Robolectric's resolver reach the provider's Bundle query form.
 */
package com.bellevex.asphalt2recomp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.provider.DocumentsContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** AndroidDataTree on a document tree of the external storage provider. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ExternalStorageProvider.CurrentQuery.class)
public class AndroidDataTreeTest {
    /**
     * The authority of the system's external storage documents provider; the first test shows that
     * a tree from any other authority is refused.
     */
    private static final String AUTHORITY = "com.android.externalstorage.documents";

    /**
     * Runs before each test: it points the provider at the "primary" folder and creates
     * asphalt2recomp there so the game folder exists. It then registers the provider with
     * MANAGE_DOCUMENTS as both read and write permission, so resolver calls on its trees go
     * through the test provider.
     */
    @Before public void provider() {
        ExternalStorageProvider.root = new File(TestFiles.context().getCacheDir(), "primary");
        new File(ExternalStorageProvider.root, "asphalt2recomp").mkdirs();
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = info.writePermission = "android.permission.MANAGE_DOCUMENTS";
        Robolectric.buildContentProvider(ExternalStorageProvider.class).create(info);
    }

    /**
     * When grant is true, a persistable read and write grant is taken on the tree; without it,
     * opening fails with the "Folder access expired" message.
     */
    private static Uri tree(String id, boolean grant) {
        Uri tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, id);
        if (grant) {
            TestFiles.context().getContentResolver().takePersistableUriPermission(tree,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        return tree;
    }

    /**
     * Collapses both outcomes into one string, "opened" or the IOException message, so each case
     * is a single assertEquals.
     */
    private static String refusal(Uri tree) {
        try {
            AndroidDataTree.open(TestFiles.context(), tree);
            return "opened";
        } catch (IOException e) {
            return e.getMessage();
        }
    }

    /**
     * Directories get a trailing "/" so a listing compares as text, for example "[PSP/]".
     */
    private static List<String> names(List<PersistentDataStore.Entry> entries) {
        List<String> names = new ArrayList<>();
        for (PersistentDataStore.Entry entry : entries) names.add(entry.name + (entry.directory ? "/" : ""));
        return names;
    }

    /**
     * The refusals are checked in turn: wrong authority, then a folder other than asphalt2recomp,
     * then a missing grant. An unrelated notes.txt in the game folder does not stop the open.
     * Opening creates data and leaves it empty.
     */
    @Test public void opensOnlyTheGameFolderWithAPersistedGrant() throws Exception {
        assertEquals("Choose asphalt2recomp in Internal storage.",
                refusal(DocumentsContract.buildTreeDocumentUri("other.provider", "primary:asphalt2recomp")));
        assertEquals("Choose Internal storage/asphalt2recomp or its data folder.",
                refusal(tree("primary:Download", true)));
        assertEquals("Folder access expired. Choose the data folder again.",
                refusal(tree("primary:asphalt2recomp", false)));
        assertTrue(new File(ExternalStorageProvider.root, "asphalt2recomp/notes.txt").createNewFile());
        assertEquals("opened", refusal(tree("primary:asphalt2recomp", true)));
        assertTrue("data is created", new File(ExternalStorageProvider.root, "asphalt2recomp/data").isDirectory());
        assertEquals("the probe is removed", 0,
                new File(ExternalStorageProvider.root, "asphalt2recomp/data").list().length);
    }

    @Test public void treeOperationsWorkAndTheStorePublishesThroughThem() throws Exception {
        AndroidDataTree tree = AndroidDataTree.open(TestFiles.context(),
                tree("primary:asphalt2recomp", true));
        tree.mkdirs("ms/PSP");
        try (OutputStream out = tree.create("ms/PSP/A.BIN")) {
            out.write(new byte[] {1, 2, 3});
        }
        // create refuses a path that already exists, while replace below overwrites it: the three
        // bytes become the single byte 4.
        assertEquals("A recovery snapshot with this name already exists.", assertThrows(IOException.class,
                () -> tree.create("ms/PSP/A.BIN")).getMessage());
        try (OutputStream out = tree.replace("ms/PSP/A.BIN")) {
            out.write(new byte[] {4});
        }
        try (InputStream in = tree.read("ms/PSP/A.BIN")) {
            assertArrayEquals(new byte[] {4}, in.readAllBytes());
        }
        assertEquals("[PSP/]", names(tree.list("ms")).toString());
        tree.delete("ms/PSP/A.BIN");
        // Deleting the same file twice does not throw, and listing a missing folder gives an empty
        // list rather than an error.
        tree.delete("ms/PSP/A.BIN");
        assertEquals("[]", names(tree.list("ms/PSP")).toString());
        assertEquals("[]", names(tree.list("missing")).toString());

        File runtime = new File(TestFiles.context().getFilesDir(), "runtime");
        File save = new File(runtime, "ms/PSP/SAVEDATA/ULES00719DATA/PARAM.SFO");
        save.getParentFile().mkdirs();
        // The file starts with the PSF header bytes, so GameActivity.validateSavedata accepts the
        // staged slot.
        Files.write(save.toPath(), new byte[] {0, 'P', 'S', 'F'});
        // The store copies from the app's runtime folder to the granted data tree. It runs the
        // save validator before the data goes live, and closing the store through
        // try-with-resources ends its session.
        try (PersistentDataStore store = new PersistentDataStore(runtime,
                AndroidDataTree.open(TestFiles.context(), tree("primary:asphalt2recomp/data", true)),
                GameActivity::validateSavedata)) {
            store.prepare();
        }
        File data = new File(ExternalStorageProvider.root, "asphalt2recomp/data");
        // prepare publishes a first recovery snapshot, whose name carries the counter 1
        // zero-padded to nineteen digits.
        assertTrue(new File(data, ".recovery").list()[0].startsWith("snapshot-0000000000000000001-"));
        assertArrayEquals(new byte[] {0, 'P', 'S', 'F'},
                Files.readAllBytes(new File(data, "ms/PSP/SAVEDATA/ULES00719DATA/PARAM.SFO").toPath()));
    }
}
