/*
 * Runs GameActivity under Robolectric with the intent from TestFiles. The tests cover storage
 * refusal, the native log, touch, key and gamepad routing, the frame counter, display mode and
 * safe area, save publishing, damaged-save refusal and the warning returned on leaving. They read
 * and drive the game through the activity's package-visible runtime field. The main looper
 * advances in 16 ms steps so the posted Choreographer frame callbacks run and push runtime state
 * into ControlsView.
 */
package com.bellevex.asphalt2recomp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowDisplayManager.ModeBuilder;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    /**
     * The four PSF header bytes 00 50 53 46 followed by four more bytes, so validateSavedata
     * accepts a slot holding it.
     */
    private static final byte[] PSF = {0, 'P', 'S', 'F', 1, 1, 0, 0};
    private static final String SLOT = "ms/PSP/SAVEDATA/ULES00719DATA";

    /**
     * setup() runs create, start and resume; onResume then posts the frame callback when the
     * runtime started.
     */
    private static ActivityController<GameActivity> start() throws Exception {
        return Robolectric.buildActivity(GameActivity.class, TestFiles.gameIntent()).setup();
    }

    /**
     * Grants storage first, so startSession gets past PersistentStorage.prepare.
     */
    private static GameActivity session() throws Exception {
        TestFiles.allowStorage(true);
        GameActivity game = start().get();
        // The first layout comes with the first frame; the window then gets focus.
        frames(20);
        game.onWindowFocusChanged(true);
        return game;
    }

    /**
     * The content view's only child is the FrameLayout passed to setContentView.
     */
    private static ViewGroup root(GameActivity game) {
        return (ViewGroup) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * ControlsView is the second child because the SurfaceView was added first.
     */
    private static ControlsView controls(GameActivity game) {
        return (ControlsView) root(game).getChildAt(1);
    }

    /**
     * Runs one looper step per 16 ms, so frames(20) runs two steps, at 0 and 16.
     */
    private static void frames(long millis) {
        for (long time = 0; time < millis; time += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    /**
     * Dispatching through the view runs GameActivity's touch listener before ControlsView handles
     * the event.
     */
    private static void tap(ControlsView view, RaceTouchLayout.Button button, int action) {
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action,
                button.centerX(), button.centerY(), 0);
        view.dispatchTouchEvent(event);
    }

    /**
     * Throws AssertionError when the layout has no button with the mask.
     */
    private static RaceTouchLayout.Button button(RaceTouchLayout layout, int mask) {
        for (RaceTouchLayout.Button button : layout.buttons) if (button.mask == mask) return button;
        throw new AssertionError("No button " + mask);
    }

    /** A hardware keyboard as the event's device. */
    private static KeyEvent keyboard(KeyEvent event) {
        // Device id 7 matches the id in the events built below, so key presses count as hardware
        // input.
        shadowOf(event).setDevice(new InputDevice.Builder().setId(7).setName("Keyboard")
                .setSources(InputDevice.SOURCE_KEYBOARD).build());
        return event;
    }

    /**
     * finish stores this extra in the result intent, so it reads the session's failure or storage
     * warning.
     */
    private static String message(GameActivity game) {
        return shadowOf(game).getResultIntent().getStringExtra("session_message");
    }

    /**
     * Without storage access, startSession throws, and onCreate sets the failure message and
     * finishes before any view exists.
     */
    @Test public void sessionStartNeedsStorageAccessAndWritesTheLog() throws Exception {
        TestFiles.allowStorage(false);
        GameActivity refused = start().get();
        assertTrue(refused.isFinishing());
        assertEquals("Storage access is required. Press Play and allow storage access.", message(refused));

        GameActivity game = session();
        // Shows the session message as the assertion text if the session finished.
        assertFalse(game.isFinishing() ? message(game) : "", game.isFinishing());
        // TestFiles supplies a 3-byte image and a 4096-byte ISO, and the runtime records both
        // sizes as its first log line.
        assertEquals("start image_bytes=3 iso_bytes=4096\n", new String(Files.readAllBytes(
                new File(game.getFilesDir(), "runtime/android-native.log").toPath())));
    }

    @Test public void touchesOnPadAndRaceButtonsReachTheGame() throws Exception {
        GameActivity game = session();
        ControlsView view = controls(game);
        float density = game.getResources().getDisplayMetrics().density;
        // Passing the display density reproduces the pad geometry ControlsView draws at the view's
        // size.
        RaceTouchLayout.Button cross = button(
                RaceTouchLayout.psp(view.getWidth(), view.getHeight(), 0, 0, 0, 0, density), PspInput.CROSS);
        tap(view, cross, MotionEvent.ACTION_DOWN);
        assertEquals(PspInput.CROSS, game.runtime.buttons());
        tap(view, cross, MotionEvent.ACTION_UP);
        assertEquals(0, game.runtime.buttons());

        // The race layout reaches ControlsView only in the next frame callback, so frames run
        // before the NOS tap.
        game.runtime.setRacing(true);
        frames(20);
        tap(view, button(RaceTouchLayout.race(view.getWidth(), view.getHeight(), 0, 0, 0, 0),
                RaceTouchLayout.NOS_MASK), MotionEvent.ACTION_DOWN);
        assertEquals(RaceTouchLayout.NOS_MASK, game.runtime.buttons());
    }

    @Test public void keysAndGamepadsReachTheGameAndHideTheButtonsUntilATouch() throws Exception {
        GameActivity game = session();
        ControlsView view = controls(game);
        // A hardware X press maps to CROSS. It counts as physical input, which hides the on-screen
        // buttons at once through physicalInput.
        game.dispatchKeyEvent(keyboard(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_X, 0, 0, 7, 0,
                0, InputDevice.SOURCE_KEYBOARD)));
        assertEquals(PspInput.CROSS, game.runtime.buttons());
        assertEquals("On-screen controls hidden", view.getContentDescription());
        game.dispatchKeyEvent(keyboard(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_X, 0, 0, 7, 0,
                0, InputDevice.SOURCE_KEYBOARD)));

        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        // Hat Y at -1 maps to UP.
        coords[0].setAxisValue(MotionEvent.AXIS_HAT_Y, -1f);
        game.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
                properties, coords, 0, 0, 1f, 1f, 7, 0, InputDevice.SOURCE_JOYSTICK, 0));
        assertEquals(PspInput.UP, game.runtime.buttons());

        // Any ACTION_DOWN on the controls view brings the buttons back, even at a point where no
        // button is drawn.
        tap(view, new RaceTouchLayout.Button(1, 1, 2, 2, 0, null, "", false), MotionEvent.ACTION_DOWN);
        assertTrue(view.getContentDescription().toString().startsWith("Game controls"));
        // A scene of the game's own hides them while it lasts.
        game.runtime.setSceneHidesControls(true);
        frames(20);
        assertEquals("On-screen controls hidden", view.getContentDescription());
        game.runtime.setSceneHidesControls(false);
        frames(20);
        assertTrue(view.getContentDescription().toString().startsWith("Game controls"));
    }

    /**
     * The frame counter needs more than a one-second window, so 1100 ms of frames run before the
     * last drawn text is read.
     */
    @Test public void frameCounterShowsTheRuntimeRate() throws Exception {
        GameActivity game = session();
        game.runtime.setFrameCounter(true);
        frames(1100);
        Canvas canvas = new Canvas(Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888));
        controls(game).draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        String text = drawn.getDrawnTextEvent(drawn.getTextHistoryCount() - 1).text;
        assertTrue(text, text.matches("(59|60|61)\\.\\d FPS"));
    }

    @Test public void displayModeAndSafeInsetsReachTheWindowAndTheRuntime() throws Exception {
        Display.Mode active = TestFiles.context().getSystemService(WindowManager.class)
                .getDefaultDisplay().getMode();
        int id = active.getModeId(), width = active.getPhysicalWidth(), height = active.getPhysicalHeight();
        // Three modes share the active resolution at 60, 120 and 144 Hz, and one doubles it at 90
        // Hz. Only 120 is both at the active resolution and within the 120 Hz cap.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
                ModeBuilder.modeBuilder(id).setWidth(width).setHeight(height).setRefreshRate(60).build(),
                ModeBuilder.modeBuilder(id + 1).setWidth(width).setHeight(height).setRefreshRate(120).build(),
                ModeBuilder.modeBuilder(id + 2).setWidth(width).setHeight(height).setRefreshRate(144).build(),
                ModeBuilder.modeBuilder(id + 3).setWidth(width * 2).setHeight(height * 2).setRefreshRate(90).build());
        GameActivity game = session();
        assertEquals(id + 1, game.getWindow().getAttributes().preferredDisplayModeId);

        SurfaceView surface = (SurfaceView) root(game).getChildAt(0);
        // A 1000 by 500 surface whose output fills it. The safe area then equals the window
        // insets: left 40 from the cutout and top 24 from the system bars.
        shadowOf(surface).getFakeSurfaceHolder().emitSurfaceChanged(0, 1000, 500);
        root(game).dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setSystemWindowInsets(Insets.of(0, 24, 0, 0))
                .setDisplayCutout(new DisplayCutout(Insets.of(40, 0, 0, 0), null, null, null, null))
                .build());
        assertEquals("[40, 24, 0, 0]", Arrays.toString(game.runtime.safeArea()));
        // Locked to the 480:272 picture, the output starts 59 px in, clear of the 40 px cutout.
        game.runtime.setAspectLock(true);
        // The frame callback sees the aspect lock change and recomputes the safe area.
        frames(20);
        // At height 500 the 480:272 picture is about 882 px wide, so it starts (1000 − 882) / 2 ≈
        // 59 px in. The 40 px cutout no longer overlaps it, while the top inset still does.
        assertEquals("[0, 24, 0, 0]", Arrays.toString(game.runtime.safeArea()));
    }

    @Test public void savesReachTheSharedFolderAndDamagedSlotsAreRefused() throws Exception {
        File shared = new File(TestFiles.sharedStorage(), "asphalt2recomp/data");
        File damaged = new File(shared, "ms/PSP/SAVEDATA/ULES00719BAD/PARAM.SFO");
        damaged.getParentFile().mkdirs();
        // The header bytes are in the wrong order, so they do not equal 00 50 53 46 and the slot
        // is refused.
        Files.write(damaged.toPath(), new byte[] {'P', 'S', 'F', 0});
        TestFiles.allowStorage(true);
        ActivityController<GameActivity> refused = start();
        assertEquals("The save ULES00719BAD is damaged: its PARAM.SFO is missing or invalid.",
                message(refused.get()));
        // Destroying the refused session closes its ISO and storage before the next session
        // starts.
        refused.pause().stop().destroy();

        damaged.delete();
        GameActivity game = session();
        // runtime.save goes through the Saves callbacks, so the storage publishes the save to the
        // shared folder and takes a new recovery snapshot.
        game.runtime.save(SLOT + "/PARAM.SFO", PSF);
        assertArrayEquals(PSF, Files.readAllBytes(new File(shared, SLOT + "/PARAM.SFO").toPath()));
        // The first snapshot is published at start, the save's is the second.
        String[] snapshots = new File(shared, ".recovery").list();
        Arrays.sort(snapshots);
        assertTrue(snapshots[snapshots.length - 1].startsWith("snapshot-0000000000000000002-"));
    }

    /**
     * A directory named DATA.BIN in the shared slot stops the game data file from syncing. The
     * game keeps running, and finish returns the storage warning instead.
     */
    @Test public void leavingReturnsTheStorageWarningAndClosesTheSession() throws Exception {
        TestFiles.allowStorage(true);
        ActivityController<GameActivity> controller = start();
        GameActivity game = controller.get();
        File shared = new File(TestFiles.sharedStorage(), "asphalt2recomp/data");
        new File(shared, SLOT + "/DATA.BIN").mkdirs();
        game.runtime.save(SLOT + "/PARAM.SFO", PSF);
        game.runtime.save(SLOT + "/DATA.BIN", new byte[] {5});
        assertFalse(game.isFinishing());
        game.finish();
        assertEquals("Folder sync pending: The game data file is not writable.", message(game));
        controller.pause().stop().destroy();
        // With the blocking directory gone, the next session starts without failing.
        new File(shared, SLOT + "/DATA.BIN").delete();
        GameActivity next = session();
        assertFalse(next.isFinishing() ? message(next) : "", next.isFinishing());
    }
}
