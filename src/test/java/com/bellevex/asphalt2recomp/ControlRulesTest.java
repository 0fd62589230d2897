/*
 * Tests the input rules directly, without an activity: touch hit-testing and gating in
 * RaceTouchModel over RaceTouchLayout, key and gamepad mapping in PspInput, and the one-second
 * windows of FrameRateMeter. Robolectric supplies real KeyEvent, MotionEvent and InputDevice
 * objects. Shadows attach devices so events count as hardware input.
 */
package com.bellevex.asphalt2recomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The rules under the touch, key and frame counter jobs. */
@RunWith(RobolectricTestRunner.class)
public class ControlRulesTest {
    /** 1284 x 597 gives the race layout a scale of exactly 1. */
    private static final RaceTouchLayout RACE = RaceTouchLayout.race(1284, 597, 0, 0, 0, 0);

    /**
     * Returns the index of the first button with the icon, or -1 when the layout has none.
     */
    private static int index(RaceTouchLayout layout, RaceTouchLayout.Icon icon) {
        for (int i = 0; i < layout.buttons.length; i++) if (layout.buttons[i].icon == icon) return i;
        return -1;
    }

    /**
     * Steering follows the half of the screen a finger is in. Finger 1 at x 100 steers left;
     * finger 2 at x 1200 adds right, and both cancel to 0. Lifting finger 1 leaves right. NOS adds
     * its mask to steering. A pause touch replaces every other button rather than adding to them.
     */
    @Test public void raceTouchesSteerByHalfAndPauseTakesOverUntilRelease() {
        RaceTouchModel model = new RaceTouchModel(RACE);
        model.pointerDown(1, 100, 50);
        assertEquals(RaceTouchLayout.LEFT_MASK, model.buttons());
        model.pointerDown(2, 1200, 50);
        assertEquals("both halves cancel steering", 0, model.buttons());
        model.pointerUp(1);
        assertEquals(RaceTouchLayout.RIGHT_MASK, model.buttons());

        RaceTouchLayout.Button nos = RACE.buttons[index(RACE, RaceTouchLayout.Icon.NOS)];
        model.pointerDown(3, nos.centerX(), nos.centerY());
        assertEquals(RaceTouchLayout.RIGHT_MASK | RaceTouchLayout.NOS_MASK, model.buttons());
        int pause = index(RACE, RaceTouchLayout.Icon.PAUSE);
        RaceTouchLayout.Button button = RACE.buttons[pause];
        model.pointerDown(4, button.centerX(), button.centerY());
        assertEquals(RaceTouchLayout.PAUSE_MASK, model.buttons());
        assertFalse(model.isButtonPressed(index(RACE, RaceTouchLayout.Icon.NOS)));

        // After a release, new fingers stay blocked until every finger is up.
        model.release();
        model.pointerDown(5, 100, 50);
        assertEquals(0, model.buttons());
        // Fingers 2 to 5 go up here, and finger 1 is already up, so no finger is down and the
        // release gate opens for finger 6.
        for (int id = 2; id <= 5; id++) model.pointerUp(id);
        model.pointerDown(6, 100, 50);
        assertEquals(RaceTouchLayout.LEFT_MASK, model.buttons());

        // Hiding the controls drops all held buttons.
        model.setControlsVisible(false);
        assertEquals(0, model.buttons());
    }

    /**
     * The PSP pad layout is 800 by 480 with no insets, and the final argument is 1, as in the
     * other layouts built here. Its buttons 4 and 5 are used as cross and circle.
     */
    @Test public void layoutChangesBlockHeldFingersAndPadTouchesFollowTheFinger() {
        RaceTouchLayout pad = RaceTouchLayout.psp(800, 480, 0, 0, 0, 0, 1);
        RaceTouchModel model = new RaceTouchModel(pad);
        RaceTouchLayout.Button cross = pad.buttons[4];
        RaceTouchLayout.Button circle = pad.buttons[5];
        assertEquals(PspInput.CROSS, cross.mask);
        model.pointerDown(1, cross.centerX(), cross.centerY());
        assertEquals(PspInput.CROSS, model.buttons());
        // A pad finger slides from button to button.
        model.pointerMove(1, circle.centerX(), circle.centerY());
        assertEquals(PspInput.CIRCLE, model.buttons());

        // Switching from the pad to the race layout clears held buttons, but finger 2 steers at
        // once because a change of layout kind sets no gate.
        model.setLayout(RACE);
        assertEquals(0, model.buttons());
        model.pointerDown(2, 100, 50);
        assertEquals("a kind change sets no release gate", RaceTouchLayout.LEFT_MASK, model.buttons());
        model.setLayout(RaceTouchLayout.race(1284, 597, 0, 0, 0, 0, 2));
        assertEquals("styles 0 and 2 are the same geometry", RaceTouchLayout.LEFT_MASK, model.buttons());
        // Style 1 differs from style 0, so this counts as a same-kind change. It clears the held
        // left steering, and the new finger 3 is blocked too.
        model.setLayout(RaceTouchLayout.race(1284, 597, 0, 0, 0, 0, 1));
        model.pointerDown(3, 100, 50);
        assertEquals("a same-kind change gates new fingers", 0, model.buttons());
    }

    /**
     * The surface is 100 px wider than RACE, and that extra width is taken by a left inset of 100.
     * No button may start left of that inset.
     */
    @Test public void layoutsKeepInsideTheSafeAreaAndHitButtonsPrecisely() {
        RaceTouchLayout inset = RaceTouchLayout.race(1384, 597, 100, 0, 0, 0);
        for (RaceTouchLayout.Button button : inset.buttons) assertTrue(button.left >= 100);
        RaceTouchLayout.Button nos = RACE.buttons[index(RACE, RaceTouchLayout.Icon.NOS)];
        // A round button's box corner is outside its circle.
        assertEquals(-1, RACE.hitIcon(nos.left + 1, nos.top + 1));
        // With false, contains tests the bounding box: the corner point inside it passes even
        // though hitIcon rejects it. The right edge itself is outside the box.
        assertTrue(nos.contains(nos.left + 1, nos.top + 1, false));
        assertFalse(nos.contains(nos.right, nos.centerY(), false));

        // Left and right insets of 400 on an 800 px surface leave zero width. The layout then has
        // no buttons and a zero-width counter, and no point is inside it.
        RaceTouchLayout unusable = RaceTouchLayout.psp(800, 480, 400, 0, 400, 0, 1);
        assertEquals(0, unusable.buttons.length);
        assertEquals(0f, unusable.fpsWidth, 0f);
        assertFalse(unusable.contains(10, 10));

        // Locked to 480:272 on a wide surface, the counter stays inside the game picture.
        RaceTouchLayout locked = RaceTouchLayout.race(2000, 600, 0, 0, 0, 0, 1, true);
        // At height 600 the 480:272 picture is 480 × 600 / 272 ≈ 1058.8 px wide. Centred in 2000
        // px, its right edge is (2000 + 1058.8) / 2 ≈ 1529.4.
        float gameRight = (2000 + 480 * 600 / 272f) / 2;
        assertTrue(locked.fpsLeft + locked.fpsWidth <= gameRight);
    }

    /**
     * Records every mask PspInput sends, in order, and keeps only the latest x axis value.
     */
    private static final class Sink implements PspInput.Sink {
        final List<Integer> buttons = new ArrayList<>();
        float x;
        @Override public void update(int buttons, float x, float y) {
            this.buttons.add(buttons);
            this.x = x;
        }
        int last() { return buttons.get(buttons.size() - 1); }
    }

    /**
     * Every event names device 3. Only when hardware is true does the shadow attach a keyboard
     * InputDevice with that id, which is what lets a press count as physical.
     */
    private static KeyEvent key(int action, int code, int repeat, boolean hardware) {
        KeyEvent event = new KeyEvent(0, 0, action, code, repeat, 0, 3, 0, 0, InputDevice.SOURCE_KEYBOARD);
        if (hardware) {
            shadowOf(event).setDevice(new InputDevice.Builder().setId(3)
                    .setSources(InputDevice.SOURCE_KEYBOARD).build());
        }
        return event;
    }

    /**
     * Builds a one-pointer joystick move on device 3 with only the X, HAT_X and right trigger axes
     * set.
     */
    private static MotionEvent stick(float x, float hatX, float trigger) {
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        coords[0].setAxisValue(MotionEvent.AXIS_X, x);
        coords[0].setAxisValue(MotionEvent.AXIS_HAT_X, hatX);
        coords[0].setAxisValue(MotionEvent.AXIS_RTRIGGER, trigger);
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
                new MotionEvent.PointerProperties[] {new MotionEvent.PointerProperties()}, coords,
                0, 0, 1f, 1f, 3, 0, InputDevice.SOURCE_JOYSTICK, 0);
    }

    /**
     * A press before setEnabled(true) is accepted but sends nothing; enabling then sends the held
     * L. Q and L1 both map to L, and masks are combined per key code, so L drops only when both
     * are up. Only the two key-downs count as physical, making 2.
     */
    @Test public void keysCombineByCodeAndCountAsPhysicalOncePerPress() {
        Sink sink = new Sink();
        int[] physical = new int[1];
        PspInput input = new PspInput(sink, () -> physical[0]++);
        assertTrue(input.key(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Q, 0, true), true));
        assertTrue("sends wait for enabling", sink.buttons.isEmpty());
        input.setEnabled(true);
        assertEquals(PspInput.L, sink.last());
        input.key(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_L1, 0, true), true);
        input.key(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_Q, 0, true), false);
        assertEquals("L stays while L1 is held", PspInput.L, sink.last());
        input.key(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_L1, 0, true), false);
        assertEquals(0, sink.last());
        assertEquals(2, physical[0]);

        // X arrives with repeat count 1 and Z has no device, so neither counts as physical, yet
        // both add their buttons. F1 has no mapping and returns false but still counts as
        // physical, making 3.
        input.key(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_X, 1, true), true);
        input.key(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Z, 0, false), true);
        assertEquals("repeats and deviceless keys are not physical", 2, physical[0]);
        assertEquals(PspInput.CROSS | PspInput.SQUARE, sink.last());
        assertFalse(input.key(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1, 0, true), true));
        assertEquals("unmapped keys still count as physical", 3, physical[0]);

        input.setEnabled(false);
        assertEquals("disabling releases everything", 0, sink.last());
        int sent = sink.buttons.size();
        input.touch(PspInput.START);
        assertEquals(sent, sink.buttons.size());
    }

    @Test public void joystickHatTriggersAndDeadZone() {
        Sink sink = new Sink();
        PspInput input = new PspInput(sink);
        input.setEnabled(true);
        // The X axis at 0.1 is inside the dead zone and reported as 0. Hat X -1 presses LEFT and
        // the trigger at 0.8 presses R.
        assertTrue(input.motion(stick(0.1f, -1f, 0.8f)));
        assertEquals(PspInput.LEFT | PspInput.R, sink.last());
        assertEquals(0f, sink.x, 0f);
        // X at 1.5 is clamped to 1 without pressing a direction, and hat 0.4 and trigger 0.2 press
        // nothing. A touch mask then replaces the gamepad's empty mask.
        input.motion(stick(1.5f, 0.4f, 0.2f));
        assertEquals(0, sink.last());
        assertEquals(1f, sink.x, 0f);
        input.touch(PspInput.CROSS);
        assertEquals(PspInput.CROSS, sink.last());
        // A motion event from a touch source is not handled by PspInput, so motion returns false.
        MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, 1, 0);
        assertFalse(input.motion(touch));
    }

    /**
     * Trace: frame 0 at 0 s opens a window, and 50 frames at 0.9 s are still under a second. 90
     * frames at 1.5 s give 90 / 1.5 = 60. At 1.6 s the 60 is held. Frame 5 is below 100, so the
     * count restarts at 1.7 s. 35 − 5 = 30 frames in 1.0 s give 30. reset starts over, so the next
     * sample is NaN again.
     */
    @Test public void frameRateNeedsAFullSecondAndRestartsWhenTheCounterGoesBack() {
        FrameRateMeter meter = new FrameRateMeter();
        assertTrue(Double.isNaN(meter.sample(0, 0)));
        assertTrue(Double.isNaN(meter.sample(50, 900_000_000L)));
        assertEquals(60.0, meter.sample(90, 1_500_000_000L), 1e-9);
        assertEquals("held until the next window closes", 60.0, meter.sample(100, 1_600_000_000L), 1e-9);
        assertTrue(Double.isNaN(meter.sample(5, 1_700_000_000L)));
        assertEquals(30.0, meter.sample(35, 2_700_000_000L), 1e-9);
        meter.reset();
        assertTrue(Double.isNaN(meter.sample(40, 3_800_000_000L)));
    }
}
