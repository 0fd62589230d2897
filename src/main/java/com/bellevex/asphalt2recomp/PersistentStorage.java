/*
 * Opens the storage tree through StorageAccess and passes it, together with the runtime folder and
 * GameActivity's savedata validator, to a PersistentDataStore. Every later call is forwarded to
 * that store unchanged.
 */
package com.bellevex.asphalt2recomp;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

/** Wraps the persistent data store backed by the Android storage tree. */
final class PersistentStorage implements Closeable {
    private final PersistentDataStore store;

    private PersistentStorage(PersistentDataStore store) {
        this.store = store;
    }

    static PersistentStorage open(Context context, File runtime) throws IOException {
        // The tree is opened with the application context, not the caller's context.
        FileDataTree tree = StorageAccess.open(context.getApplicationContext());
        return new PersistentStorage(new PersistentDataStore(
                runtime, tree, GameActivity::validateSavedata));
    }

    void prepare() throws IOException {
        store.prepare();
    }

    void beforeWrite() throws IOException {
        store.beforeWrite();
    }

    void afterWrite() throws IOException {
        store.afterWrite();
    }

    String warning() {
        return store.warning();
    }

    @Override
    public void close() throws IOException {
        store.close();
    }
}
