/*
 * Stand-in for the native game runtime: the recompiled game with its renderer can't be had here,
 * so this class keeps only what GameActivity calls. It draws nothing. The game's own state (race,
 * scene, UI layout, aspect lock, frame counter) and its saves are set through the methods the game
 * would use, and the frame count advances at 60 per second of uptime while the session runs.
 */
package com.bellevex.asphalt2recomp;

import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.view.Surface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

final class GameRuntime implements PspInput.Sink {
    /** The game's save hooks: every save or settings write runs between the two calls. */
    interface Saves {
        void beforeWrite();
        void afterWrite();
    }

    private final File folder;
    private final Saves saves;
    private int width;
    private int height;
    private final int[] safeArea = new int[4];
    private int buttons;
    private long runMillis;
    /** Uptime of the last resume, or -1 while paused or stopped. */
    private long resumedAt;
    private boolean stopped;
    private boolean racing;
    private boolean sceneHidesControls;
    private int uiLayout;
    private boolean aspectLock;
    private boolean frameCounter;

    private GameRuntime(File folder, Saves saves) {
        this.folder = folder;
        this.saves = saves;
        resumedAt = SystemClock.uptimeMillis();
    }

    static GameRuntime start(File image, ParcelFileDescriptor iso, File folder, Saves saves)
            throws IOException {
        if (!image.isFile()) throw new IOException("The game files are missing. Start from the launcher again.");
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("The game folder is unavailable.");
        try (Writer log = new FileWriter(new File(folder, "android-native.log"), true)) {
            log.write("start image_bytes=" + image.length() + " iso_bytes=" + iso.getStatSize() + "\n");
        }
        return new GameRuntime(folder, saves);
    }

    void setSurface(Surface surface, int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Left, top, width and height: the whole surface, or its centred 480:272 part when locked. */
    int[] outputRect() {
        if (!aspectLock || width <= 0 || height <= 0) return new int[] {0, 0, width, height};
        float scale = Math.min(width / 480f, height / 272f);
        int outputWidth = Math.round(480 * scale);
        int outputHeight = Math.round(272 * scale);
        return new int[] {(width - outputWidth) / 2, (height - outputHeight) / 2, outputWidth, outputHeight};
    }

    void setSafeArea(int left, int top, int right, int bottom) {
        safeArea[0] = left;
        safeArea[1] = top;
        safeArea[2] = right;
        safeArea[3] = bottom;
    }

    int[] safeArea() { return safeArea.clone(); }

    @Override public void update(int buttons, float x, float y) {
        this.buttons = buttons;
    }

    int buttons() { return buttons; }

    long frameCount() {
        long running = resumedAt < 0 ? runMillis : runMillis + SystemClock.uptimeMillis() - resumedAt;
        return running * 60 / 1000;
    }

    void setRacing(boolean value) { racing = value; }
    void setSceneHidesControls(boolean value) { sceneHidesControls = value; }
    void setUiLayout(int value) { uiLayout = value; }
    void setAspectLock(boolean value) { aspectLock = value; }
    void setFrameCounter(boolean value) { frameCounter = value; }
    boolean racing() { return racing; }
    boolean sceneHidesControls() { return sceneHidesControls; }
    int uiLayout() { return uiLayout; }
    boolean aspectLock() { return aspectLock; }
    boolean frameCounter() { return frameCounter; }

    /** Writes one save or settings file, as "ms/PSP/SAVEDATA/slot/file" or "display-settings.bin". */
    void save(String path, byte[] data) throws IOException {
        File file = new File(folder, path);
        saves.beforeWrite();
        if (!file.getParentFile().isDirectory() && !file.getParentFile().mkdirs()) {
            throw new IOException("Could not create " + file.getParent());
        }
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(data);
        }
        saves.afterWrite();
    }

    void pause() {
        if (resumedAt < 0) return;
        runMillis += SystemClock.uptimeMillis() - resumedAt;
        resumedAt = -1;
    }

    void resume() {
        if (!stopped && resumedAt < 0) resumedAt = SystemClock.uptimeMillis();
    }

    void stop() {
        pause();
        stopped = true;
    }
}
