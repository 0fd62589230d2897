/*
 * Serves the folder in root as a DocumentsProvider. Each document id is "primary:" followed by the
 * path below root, and child ids join their parent's id with "/". Queries build MatrixCursor rows
 * from the files. openDocument, createDocument and deleteDocument act directly on the matching
 * files. CurrentQuery is a Robolectric shadow that redirects the resolver's five-argument query to
 * the Bundle form.
 */
package com.bellevex.asphalt2recomp;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Stand-in for the system's external storage documents provider, over a folder of the test's:
 * document ids are "primary:" and the path below that folder.
 */
public final class ExternalStorageProvider extends DocumentsProvider {
    /**
     * Set by the test before the provider is used; every id resolves against it.
     */
    static File root;

    /** Robolectric's resolver uses the old query form, which documents providers refuse. */
    @Implements(DocumentsProvider.class)
    public static final class CurrentQuery {
        /**
         * The DocumentsProvider instance this shadow is attached to, so the forwarded query runs
         * the provider's own code.
         */
        @RealObject private DocumentsProvider provider;

        /**
         * Selection, selection arguments and sort order are dropped; only the URI and projection
         * reach the Bundle query.
         */
        @Implementation protected Cursor query(Uri uri, String[] projection, String selection,
                String[] arguments, String order) {
            return provider.query(uri, projection, (Bundle) null, null);
        }
    }

    /**
     * The id must start with "primary:". An id of just "primary:" resolves to root itself, and
     * "primary:asphalt2recomp/data" resolves to root/asphalt2recomp/data.
     */
    private static File file(String id) {
        String path = id.substring("primary:".length());
        return path.isEmpty() ? root : new File(root, path);
    }

    /**
     * A missing file adds no row, so queries for it return an empty cursor. The four values are
     * positional: the projection must list id, display name, MIME type and flags, in that order.
     * Folders allow creating children, and files allow writing and deletion.
     */
    private static void row(MatrixCursor cursor, String id) {
        File file = file(id);
        if (!file.exists()) return;
        cursor.addRow(new Object[] {id, file.getName(),
                file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream",
                file.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE
                        : Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE});
    }

    @Override public boolean onCreate() { return true; }

    /**
     * The provider lists no roots.
     */
    @Override public Cursor queryRoots(String[] projection) { return new MatrixCursor(projection); }

    @Override public Cursor queryDocument(String id, String[] projection) {
        MatrixCursor cursor = new MatrixCursor(projection);
        row(cursor, id);
        return cursor;
    }

    /**
     * Each child gets the id parent + "/" + name and its own row.
     */
    @Override public Cursor queryChildDocuments(String parent, String[] projection, String sort) {
        MatrixCursor cursor = new MatrixCursor(projection);
        for (String name : file(parent).list()) row(cursor, parent + "/" + name);
        return cursor;
    }

    /**
     * A plain prefix test, so any descendant at any depth counts as a child, not only direct
     * children.
     */
    @Override public boolean isChildDocument(String parent, String id) {
        return id.startsWith(parent + "/");
    }

    @Override public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        // parseMode turns the mode string into ParcelFileDescriptor flags.
        return ParcelFileDescriptor.open(file(id), ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * A name that already exists makes mkdir or createNewFile return false, and that is reported
     * as FileNotFoundException. Other IOExceptions are rethrown the same way because the method
     * may only throw that type.
     */
    @Override public String createDocument(String parent, String mimeType, String name)
            throws FileNotFoundException {
        String id = parent + "/" + name;
        try {
            if (Document.MIME_TYPE_DIR.equals(mimeType) ? !file(id).mkdir() : !file(id).createNewFile()) {
                throw new FileNotFoundException("Exists: " + id);
            }
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return id;
    }

    /**
     * Throws whenever File.delete fails, for example when the file is missing.
     */
    @Override public void deleteDocument(String id) throws FileNotFoundException {
        if (!file(id).delete()) throw new FileNotFoundException(id);
    }
}
