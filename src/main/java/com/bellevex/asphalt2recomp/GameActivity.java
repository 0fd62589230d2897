/*
 * Runs one game session in the ":game" process. On creation it resets the session logs, opens and
 * prepares the persistent storage, opens the ISO from the intent data with a random-access check
 * and starts the game runtime with the image from "image_path". Any failure there ends the session
 * at once. The game surface carries ControlsView on top; touch, keys and gamepads reach the runtime
 * through PspInput, and every frame the runtime's state reaches the controls and the frame counter.
 * Leaving the game returns "session_message" to the launcher and closes the session.
 */
package com.bellevex.asphalt2recomp;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.Choreographer;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public final class GameActivity extends Activity {
    private static final String TAG = "AsphaltGame";

    /**
     * The failure that ended the session, returned as "session_message" instead of the storage
     * warning.
     */
    private String failure;
    private PersistentStorage storage;
    private ParcelFileDescriptor iso;
    GameRuntime runtime;
    private PspInput input;
    private ControlsView controls;
    private final TouchControlsVisibility visibility = new TouchControlsVisibility();
    private final FrameRateMeter meter = new FrameRateMeter();
    /**
     * Surface size and safe insets, kept so the runtime's safe area can be recomputed whenever the
     * surface or its output rectangle changes.
     */
    private int surfaceWidth;
    private int surfaceHeight;
    private final int[] insets = new int[4];
    private boolean aspectLock;

    private final Choreographer.FrameCallback frame = new Choreographer.FrameCallback() {
        @Override public void doFrame(long frameTimeNanos) {
            controls.setRaceControls(runtime.racing());
            visibility.setSceneHidden(runtime.sceneHidesControls());
            controls.setButtonsVisible(visibility.buttonsVisible());
            controls.setUILayout(runtime.uiLayout(), runtime.aspectLock());
            controls.setFrameRateVisible(runtime.frameCounter());
            controls.setFrameRate(meter.sample(runtime.frameCount(), frameTimeNanos));
            // The aspect lock moves the output rectangle, so the safe area follows it.
            if (aspectLock != runtime.aspectLock()) {
                aspectLock = runtime.aspectLock();
                applySafeArea();
            }
            Choreographer.getInstance().postFrameCallback(this);
        }
    };

    /**
     * The runtime calls these around each save or settings write. A failure does not end the
     * game; the storage keeps its warning for the end of the session.
     */
    private final GameRuntime.Saves saves = new GameRuntime.Saves() {
        @Override public void beforeWrite() {
            try {
                storage.beforeWrite();
            } catch (IOException exception) {
                Log.w(TAG, "Before write", exception);
            }
        }

        @Override public void afterWrite() {
            try {
                storage.afterWrite();
            } catch (IOException exception) {
                Log.w(TAG, "After write", exception);
            }
        }
    };

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        try {
            startSession();
        } catch (IOException | RuntimeException exception) {
            failure = exception.getMessage() == null
                    ? "The game could not start." : exception.getMessage();
            finish();
            return;
        }
        input = new PspInput(runtime, this::physicalInput);
        controls = new ControlsView(this, mask -> input.touch(mask));
        // A touch on the controls brings the buttons back after physical input hid them; the
        // event still reaches ControlsView.
        controls.setOnTouchListener((view, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                visibility.touchInput();
                controls.setButtonsVisible(visibility.buttonsVisible());
            }
            return false;
        });
        SurfaceView surface = new SurfaceView(this);
        surface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override public void surfaceCreated(SurfaceHolder holder) {}

            @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                surfaceWidth = width;
                surfaceHeight = height;
                runtime.setSurface(holder.getSurface(), width, height);
                applySafeArea();
            }

            @Override public void surfaceDestroyed(SurfaceHolder holder) {
                runtime.setSurface(null, 0, 0);
            }
        });
        FrameLayout root = new FrameLayout(this);
        root.addView(surface, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        root.addView(controls, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        root.setOnApplyWindowInsetsListener((view, windowInsets) -> {
            safeInsets(windowInsets);
            return windowInsets;
        });
        setContentView(root);
        chooseRefreshRate();
    }

    private void startSession() throws IOException {
        Intent intent = getIntent();
        File folder = new File(getFilesDir(), "runtime");
        PerformanceReport.resetSessionLogs(folder);
        storage = PersistentStorage.open(this, folder);
        storage.prepare();
        iso = getContentResolver().openFileDescriptor(intent.getData(), "r");
        if (iso == null) throw new IOException("The selected ISO could not be opened. Choose it again.");
        VerifiedFiles.requireSeekable(iso);
        runtime = GameRuntime.start(new File(intent.getStringExtra("image_path")), iso, folder, saves);
    }

    /**
     * Each edge takes the larger of the system bar inset and the display cutout's safe inset.
     */
    private void safeInsets(WindowInsets windowInsets) {
        insets[0] = windowInsets.getSystemWindowInsetLeft();
        insets[1] = windowInsets.getSystemWindowInsetTop();
        insets[2] = windowInsets.getSystemWindowInsetRight();
        insets[3] = windowInsets.getSystemWindowInsetBottom();
        DisplayCutout cutout = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? windowInsets.getDisplayCutout() : null;
        if (cutout != null) {
            insets[0] = Math.max(insets[0], cutout.getSafeInsetLeft());
            insets[1] = Math.max(insets[1], cutout.getSafeInsetTop());
            insets[2] = Math.max(insets[2], cutout.getSafeInsetRight());
            insets[3] = Math.max(insets[3], cutout.getSafeInsetBottom());
        }
        controls.setSafeInsets(insets[0], insets[1], insets[2], insets[3]);
        applySafeArea();
    }

    private void applySafeArea() {
        int[] output = runtime.outputRect();
        int[] relative = SurfaceInsets.relative(surfaceWidth, surfaceHeight, output[0], output[1],
                output[2], output[3], insets[0], insets[1], insets[2], insets[3]);
        runtime.setSafeArea(relative[0], relative[1], relative[2], relative[3]);
    }

    /**
     * Prefers the highest refresh rate up to 120 Hz among the modes at the active resolution.
     */
    private void chooseRefreshRate() {
        Display display = getWindowManager().getDefaultDisplay();
        Display.Mode active = display.getMode();
        Display.Mode[] modes = display.getSupportedModes();
        int[] widths = new int[modes.length];
        int[] heights = new int[modes.length];
        float[] rates = new float[modes.length];
        for (int i = 0; i < modes.length; i++) {
            widths[i] = modes[i].getPhysicalWidth();
            heights[i] = modes[i].getPhysicalHeight();
            rates[i] = modes[i].getRefreshRate();
        }
        int chosen = RefreshRateChoice.choose(active.getPhysicalWidth(), active.getPhysicalHeight(),
                widths, heights, rates);
        if (chosen < 0) return;
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        attributes.preferredDisplayModeId = modes[chosen].getModeId();
        getWindow().setAttributes(attributes);
    }

    private void physicalInput() {
        visibility.physicalInput();
        controls.setButtonsVisible(visibility.buttonsVisible());
    }

    @Override protected void onResume() {
        super.onResume();
        if (runtime == null) return;
        runtime.resume();
        Choreographer.getInstance().postFrameCallback(frame);
    }

    @Override protected void onPause() {
        if (runtime != null) {
            Choreographer.getInstance().removeFrameCallback(frame);
            meter.reset();
            runtime.pause();
        }
        super.onPause();
    }

    /**
     * Input reaches the game only while its window has focus; losing focus releases everything
     * held.
     */
    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (input != null) input.setEnabled(hasFocus);
    }

    /**
     * Keys without a PSP mapping, Back among them, keep their normal handling.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        return input != null && input.key(event, true) || super.onKeyDown(keyCode, event);
    }

    @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
        return input != null && input.key(event, false) || super.onKeyUp(keyCode, event);
    }

    @Override public boolean onGenericMotionEvent(MotionEvent event) {
        return input != null && input.motion(event) || super.onGenericMotionEvent(event);
    }

    /**
     * Every way out of the session passes here, so the launcher always gets the failure or the
     * storage warning as "session_message".
     */
    @Override public void finish() {
        String message = failure != null ? failure : storage == null ? null : storage.warning();
        Intent result = new Intent();
        if (message != null) result.putExtra("session_message", message);
        setResult(RESULT_OK, result);
        super.finish();
    }

    @Override protected void onDestroy() {
        if (runtime != null) runtime.stop();
        try {
            if (iso != null) iso.close();
        } catch (IOException exception) {
            Log.w(TAG, "Closing the ISO", exception);
        }
        try {
            if (storage != null) storage.close();
        } catch (IOException exception) {
            Log.w(TAG, "Closing storage", exception);
        }
        super.onDestroy();
    }

    /**
     * The Validator that PersistentDataStore runs on a staged tree before it goes live: every save
     * slot folder must hold a PARAM.SFO that starts with the PSF header.
     */
    static void validateSavedata(File root) throws IOException {
        File[] slots = new File(root, "ms/PSP/SAVEDATA").listFiles();
        if (slots == null) return;
        for (File slot : slots) {
            if (slot.isDirectory() && !psf(new File(slot, "PARAM.SFO"))) {
                throw new IOException("The save " + slot.getName()
                        + " is damaged: its PARAM.SFO is missing or invalid.");
            }
        }
    }

    /** True when the file starts with the PSF header bytes 00 50 53 46. */
    private static boolean psf(File file) {
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            return in.readInt() == 0x00505346;
        } catch (IOException exception) {
            return false;
        }
    }
}
