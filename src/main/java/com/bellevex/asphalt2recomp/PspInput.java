/*
 * Merges Android key events, joystick motion and a touch bitmask into one PSP button bitmask plus
 * a clamped stick position, and pushes it to the Sink after each change. key and motion record
 * state (held key codes, joystick-derived buttons, stick axes), then call send, which ORs touch,
 * joystick buttons and the mask of every held key, and only reaches the sink while enabled.
 * Separately, physicalInput runs when a fresh press or a clear axis movement comes from a
 * non-virtual device. release clears all state and sends zeros.
 */
package com.bellevex.asphalt2recomp;

import android.util.SparseBooleanArray;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Converts Android key and controller input into the PSP button state and
 * analog stick position passed to the sink.
 */
final class PspInput {
    static final int SELECT = 0x00001;
    static final int START = 0x00008;
    static final int UP = 0x00010;
    static final int RIGHT = 0x00020;
    static final int DOWN = 0x00040;
    static final int LEFT = 0x00080;
    static final int L = 0x00100;
    static final int R = 0x00200;
    static final int TRIANGLE = 0x01000;
    static final int CIRCLE = 0x02000;
    static final int CROSS = 0x04000;
    static final int SQUARE = 0x08000;

    interface Sink {
        void update(int buttons, float x, float y);
    }

    private final Sink sink;
    private final Runnable physicalInput;
    /**
     * Held mapped key codes; send rebuilds the mask from them, so two keys mapped to one button
     * keep it held until both are up.
     */
    private final SparseBooleanArray keys = new SparseBooleanArray();
    /**
     * Hardware key codes already reported to physicalInput, so auto-repeat or a held key fires the
     * callback once per press.
     */
    private final SparseBooleanArray physicalKeys = new SparseBooleanArray();
    /**
     * Last reported X, Y, Z and RZ values, used as baselines by activityAxis.
     */
    private final float[] activityAxes = new float[4];
    private int touch;
    private int joystickButtons;
    private float x;
    private float y;
    private boolean enabled;

    PspInput(Sink sink) {
        this(sink, () -> {});
    }

    PspInput(Sink sink, Runnable physicalInput) {
        this.sink = sink;
        this.physicalInput = physicalInput;
    }

    /**
     * Releasing before clearing enabled lets release's send still reach the sink with an all-zero
     * state; enabling sends the current state at once.
     */
    void setEnabled(boolean enabled) {
        if (!enabled) release();
        this.enabled = enabled;
        if (enabled) send();
    }

    void touch(int buttons) {
        touch = buttons;
        send();
    }

    /**
     * Returns true only for key codes with a button mask; the physicalInput callback still runs
     * for a first hardware press of an unmapped key.
     */
    boolean key(KeyEvent event, boolean down) {
        int code = event.getKeyCode();
        if (!down) {
            physicalKeys.delete(code);
        } else if (event.getRepeatCount() == 0 && !physicalKeys.get(code) && hardwareKey(event)) {
            physicalKeys.put(code, true);
            physicalInput.run();
        }
        int mask = keyMask(code);
        if (mask == 0) return false;
        if (down) keys.put(code, true);
        else keys.delete(code);
        send();
        return true;
    }

    /**
     * Each accepted event rebuilds joystickButtons from the hat and trigger axes, so a released
     * hat or trigger clears its bit on the next move.
     */
    boolean motion(MotionEvent event) {
        if ((event.getSource() & InputDevice.SOURCE_JOYSTICK) !=
                InputDevice.SOURCE_JOYSTICK ||
                event.getActionMasked() != MotionEvent.ACTION_MOVE) {
            return false;
        }
        x = axis(event, MotionEvent.AXIS_X);
        y = axis(event, MotionEvent.AXIS_Y);

        int previousButtons = joystickButtons;
        joystickButtons = 0;
        float hatX = event.getAxisValue(MotionEvent.AXIS_HAT_X);
        float hatY = event.getAxisValue(MotionEvent.AXIS_HAT_Y);
        if (hatX < -0.5f) joystickButtons |= LEFT;
        if (hatX > 0.5f) joystickButtons |= RIGHT;
        if (hatY < -0.5f) joystickButtons |= UP;
        if (hatY > 0.5f) joystickButtons |= DOWN;

        // Either trigger or brake above 0.5 presses L; right trigger or gas does the same for R.
        if (Math.max(event.getAxisValue(MotionEvent.AXIS_LTRIGGER),
                event.getAxisValue(MotionEvent.AXIS_BRAKE)) > 0.5f)
            joystickButtons |= L;
        if (Math.max(event.getAxisValue(MotionEvent.AXIS_RTRIGGER),
                event.getAxisValue(MotionEvent.AXIS_GAS)) > 0.5f)
            joystickButtons |= R;

        InputDevice device = event.getDevice();
        // The non-short-circuit |= evaluates all four activityAxis calls, keeping every baseline
        // current; the callback fires for newly set bits (in joystickButtons but not
        // previousButtons) or any axis activity.
        if (device != null && !device.isVirtual()) {
            boolean activity = activityAxis(0, this.x);
            activity |= activityAxis(1, this.y);
            activity |= activityAxis(2, centeredAxis(event,
                    MotionEvent.AXIS_Z));
            activity |= activityAxis(3, centeredAxis(event,
                    MotionEvent.AXIS_RZ));
            if ((joystickButtons & ~previousButtons) != 0 || activity)
                physicalInput.run();
        }
        send();
        return true;
    }

    void release() {
        touch = joystickButtons = 0;
        x = y = 0;
        keys.clear();
        physicalKeys.clear();
        for (int i = 0; i < activityAxes.length; i++) activityAxes[i] = 0f;
        send();
    }

    /**
     * Rejects missing or virtual devices, system keys and soft-keyboard or virtual hard keys, then
     * needs a keyboard, gamepad, dpad or joystick source or a gamepad button code.
     */
    private static boolean hardwareKey(KeyEvent event) {
        InputDevice device = event.getDevice();
        if (device == null || device.isVirtual() || event.isSystem() ||
                (event.getFlags() & (KeyEvent.FLAG_SOFT_KEYBOARD |
                        KeyEvent.FLAG_VIRTUAL_HARD_KEY)) != 0)
            return false;
        return event.isFromSource(InputDevice.SOURCE_KEYBOARD) ||
                event.isFromSource(InputDevice.SOURCE_GAMEPAD) ||
                event.isFromSource(InputDevice.SOURCE_DPAD) ||
                event.isFromSource(InputDevice.SOURCE_JOYSTICK) ||
                KeyEvent.isGamepadButton(event.getKeyCode());
    }

    /**
     * Zero resets the baseline without reporting; otherwise a change over 0.1 reports and moves
     * it, e.g. after 0.25, 0.3 is ignored but 0.4 reports.
     */
    private boolean activityAxis(int axis, float value) {
        if (value == 0f) {
            activityAxes[axis] = 0f;
            return false;
        }
        if (Math.abs(value - activityAxes[axis]) <= 0.1f) return false;
        activityAxes[axis] = value;
        return true;
    }

    /**
     * Axes whose range does not span zero give 0, so they never count as activity.
     */
    private static float centeredAxis(MotionEvent event, int axis) {
        InputDevice device = event.getDevice();
        InputDevice.MotionRange range = device == null ? null :
                device.getMotionRange(axis, event.getSource());
        return range != null && range.getMin() < 0f && range.getMax() > 0f ?
                axis(event, axis) : 0f;
    }

    private void send() {
        if (!enabled) return;
        int buttons = touch | joystickButtons;
        for (int i = 0; i < keys.size(); i++) buttons |= keyMask(keys.keyAt(i));
        sink.update(buttons, x, y);
    }

    /**
     * Dead zone is the range's flat value but at least 0.15; values inside become 0, others are
     * clamped to [-1, 1] unscaled, e.g. flat 0.2: 0.18 gives 0, 1.3 gives 1.
     */
    private static float axis(MotionEvent event, int axis) {
        float value = event.getAxisValue(axis);
        InputDevice device = event.getDevice();
        InputDevice.MotionRange range = device == null ? null :
                device.getMotionRange(axis, event.getSource());
        float threshold = range == null ? 0.15f :
                Math.max(0.15f, range.getFlat());
        if (Math.abs(value) <= threshold) return 0f;
        return Math.max(-1f, Math.min(1f, value));
    }

    /**
     * Keyboard keys act as alternatives to gamepad buttons, e.g. ENTER and BUTTON_START both give
     * START; 0 marks an unmapped key, which key uses to decline the event.
     */
    static int keyMask(int keyCode) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_DPAD_UP: return UP;
        case KeyEvent.KEYCODE_DPAD_RIGHT: return RIGHT;
        case KeyEvent.KEYCODE_DPAD_DOWN: return DOWN;
        case KeyEvent.KEYCODE_DPAD_LEFT: return LEFT;
        case KeyEvent.KEYCODE_ENTER:
        case KeyEvent.KEYCODE_BUTTON_START: return START;
        case KeyEvent.KEYCODE_TAB:
        case KeyEvent.KEYCODE_BUTTON_SELECT: return SELECT;
        case KeyEvent.KEYCODE_Q:
        case KeyEvent.KEYCODE_BUTTON_L1:
        case KeyEvent.KEYCODE_BUTTON_L2: return L;
        case KeyEvent.KEYCODE_E:
        case KeyEvent.KEYCODE_BUTTON_R1:
        case KeyEvent.KEYCODE_BUTTON_R2: return R;
        case KeyEvent.KEYCODE_DPAD_CENTER:
        case KeyEvent.KEYCODE_W:
        case KeyEvent.KEYCODE_X:
        case KeyEvent.KEYCODE_SPACE:
        case KeyEvent.KEYCODE_BUTTON_A: return CROSS;
        case KeyEvent.KEYCODE_C:
        case KeyEvent.KEYCODE_BUTTON_B: return CIRCLE;
        case KeyEvent.KEYCODE_Z:
        case KeyEvent.KEYCODE_BUTTON_X: return SQUARE;
        case KeyEvent.KEYCODE_V:
        case KeyEvent.KEYCODE_BUTTON_Y: return TRIANGLE;
        default: return 0;
        }
    }
}
