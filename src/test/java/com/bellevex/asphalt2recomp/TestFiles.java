package com.bellevex.asphalt2recomp;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;

/** Shared set-up for the tests: storage access, a content provider for files, the game intent. */
final class TestFiles {
    static final String AUTHORITY = "test.files";

    /** Serves files of the app's cache folder by name; a name starting with "pipe" is a pipe. */
    static final class Provider extends ContentProvider {
        @Override public boolean onCreate() { return true; }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File file = new File(getContext().getCacheDir(), uri.getLastPathSegment());
            if (!file.getName().startsWith("pipe")) {
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
            }
            // A named pipe gives a stream without random access, as some providers do.
            try {
                new ProcessBuilder("mkfifo", file.getPath()).start().waitFor();
                new Thread(() -> {
                    try {
                        new FileOutputStream(file).close();
                    } catch (IOException ignored) {}
                }).start();
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (IOException | InterruptedException e) {
                throw new FileNotFoundException(e.getMessage());
            }
        }

        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** lseek as the kernel does it: a pipe has no position to seek to. */
    @Implements(Os.class)
    public static final class RealSeek {
        @Implementation protected static long lseek(FileDescriptor fd, long offset, int whence)
                throws ErrnoException {
            try {
                new FileInputStream(fd).getChannel().position(offset);
                return offset;
            } catch (IOException e) {
                throw new ErrnoException("lseek", OsConstants.ESPIPE);
            }
        }
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** A content URI for a file of the given length in the cache folder (sparse, so it stays small). */
    static Uri file(String name, long length) throws IOException {
        Robolectric.setupContentProvider(Provider.class, AUTHORITY);
        Uri uri = Uri.parse("content://" + AUTHORITY + "/" + name);
        if (name.startsWith("pipe")) return uri;
        try (RandomAccessFile file = new RandomAccessFile(new File(context().getCacheDir(), name), "rw")) {
            file.setLength(length);
        }
        return uri;
    }

    /** The external storage folder, where the shared data folder lies. */
    static File sharedStorage() {
        ShadowEnvironment.addExternalDir("volume");
        File folder = new File(context().getCacheDir(), "sdcard");
        folder.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(folder.toPath());
        return folder;
    }

    /** All-files access, the storage permission from API 30, on the external storage folder. */
    static void allowStorage(boolean allowed) {
        sharedStorage();
        shadowOf(context().getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(),
                context().getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Marks this app's ":game" process as running, so the launcher reattaches. */
    static void gameProcessRunning() {
        ActivityManager.RunningAppProcessInfo game = new ActivityManager.RunningAppProcessInfo(
                context().getPackageName() + ":game", 1, null);
        game.uid = Process.myUid();
        shadowOf(context().getSystemService(ActivityManager.class))
                .setProcesses(Collections.singletonList(game));
    }

    /**
     * The intent that the launcher builds for the game, taken from its reattach path, with a
     * stand-in image file where the verified image would be.
     */
    static Intent gameIntent() throws IOException {
        // Frames come at the display's pace as the clock advances, not at once on each request.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        Uri iso = file("game.iso", 4096);
        context().getSharedPreferences(LauncherActivity.PREFERENCES, Context.MODE_PRIVATE)
                .edit().putString(LauncherActivity.ISO_URI, iso.toString()).commit();
        File image = VerifiedFiles.imageFile(context());
        image.getParentFile().mkdirs();
        Files.write(image.toPath(), new byte[] {1, 2, 3});
        gameProcessRunning();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        return shadowOf(launcher).getNextStartedActivity();
    }

    private TestFiles() {}
}
