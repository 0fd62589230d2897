/*
 * Tracks touch pointers against the current RaceTouchLayout and derives the button mask on demand.
 * In race mode each pointer keeps the button index it first landed on, or steers LEFT or RIGHT by
 * screen half; in PSP mode pointers are tested at their current position against every button.
 * Pointers get blocked on layout or visibility changes, release and pause, and releaseGate blocks
 * new touches until every finger lifts.
 */
package com.bellevex.asphalt2recomp;

import java.util.HashMap;

final class RaceTouchModel {
    /**
     * Owner for PSP-layout pointers, distinct from hitIcon's -1 for race touches on no button.
     */
    private static final int PSP = -2;

    private static final class Pointer {
        final int owner; float x, y; boolean blocked;
        Pointer(int owner, float x, float y, boolean blocked) {
            this.owner = owner; this.x = x; this.y = y; this.blocked = blocked;
        }
    }

    private final HashMap<Integer, Pointer> pointers = new HashMap<>();
    private RaceTouchLayout layout;
    private boolean controlsVisible = true;
    private boolean pauseRequested;
    private boolean releaseGate;

    RaceTouchModel(RaceTouchLayout layout) { this.layout = layout; }

    /**
     * A layout of the same kind releases and arms the gate; switching kind only blocks current
     * pointers, so new touches work at once.
     */
    void setLayout(RaceTouchLayout value) {
        if (layout.sameGeometry(value)) return;
        if (layout.race == value.race) release();
        else blockPointers();
        layout = value;
        pauseRequested = false;
    }

    RaceTouchLayout layout() { return layout; }

    void setControlsVisible(boolean visible) {
        if (controlsVisible == visible) return;
        controlsVisible = visible;
        release();
    }

    int buttons() {
        if (!controlsVisible) return 0;
        if (pauseRequested) return RaceTouchLayout.PAUSE_MASK;
        int result = 0;
        for (Pointer pointer : pointers.values()) {
            if (pointer.blocked) continue;
            if (layout.race) {
                if (pointer.owner >= 0) {
                    result |= layout.buttons[pointer.owner].mask;
                } else if (layout.contains(pointer.x, pointer.y)) {
                    result |= pointer.x < layout.width / 2f ? RaceTouchLayout.LEFT_MASK :
                            RaceTouchLayout.RIGHT_MASK;
                }
            } else {
                for (RaceTouchLayout.Button button : layout.buttons) {
                    if (button.contains(pointer.x, pointer.y, false)) result |= button.mask;
                }
            }
        }
        // Touching both halves cancels steering by clearing LEFT and RIGHT together.
        if (layout.race && (result & (RaceTouchLayout.LEFT_MASK | RaceTouchLayout.RIGHT_MASK)) ==
                (RaceTouchLayout.LEFT_MASK | RaceTouchLayout.RIGHT_MASK)) {
            result &= ~(RaceTouchLayout.LEFT_MASK | RaceTouchLayout.RIGHT_MASK);
        }
        return result;
    }

    boolean isButtonPressed(int owner) {
        if (!controlsVisible || owner < 0 || owner >= layout.buttons.length) return false;
        for (Pointer pointer : pointers.values()) {
            if (pointer.blocked) continue;
            if (layout.race ? pointer.owner == owner :
                    layout.buttons[owner].contains(pointer.x, pointer.y, false)) return true;
        }
        return false;
    }

    void pointerDown(int id, float x, float y) {
        // A repeated id keeps its original owner and blocked state.
        if (pointers.containsKey(id)) return;
        int owner = layout.race ? layout.hitIcon(x, y) : PSP;
        boolean blocked = !controlsVisible || pauseRequested || releaseGate ||
                !layout.contains(x, y);
        // Touching pause blocks earlier pointers and sets pauseRequested, so buttons() reports
        // only PAUSE_MASK and later touches are blocked until release or a layout change.
        if (!blocked && layout.race && owner >= 0 &&
                layout.buttons[owner].icon == RaceTouchLayout.Icon.PAUSE) {
            for (Pointer pointer : pointers.values()) pointer.blocked = true;
            pauseRequested = true;
        }
        pointers.put(id, new Pointer(owner, x, y, blocked));
    }

    void pointerMove(int id, float x, float y) {
        Pointer pointer = pointers.get(id);
        if (pointer != null) { pointer.x = x; pointer.y = y; }
    }

    void pointerUp(int id) {
        pointers.remove(id);
        // Lifting the last finger clears the gate.
        if (pointers.isEmpty()) releaseGate = false;
    }

    void beginGesture(int id, float x, float y) {
        // Starting a gesture forgets all pointers and the gate, but pauseRequested and visibility
        // still apply.
        pointers.clear();
        releaseGate = false;
        pointerDown(id, x, y);
    }

    private void blockPointers() {
        for (Pointer pointer : pointers.values()) pointer.blocked = true;
    }

    void release() {
        blockPointers();
        pauseRequested = false;
        // Blocked pointers stay mapped until lifted; the gate is armed only when fingers are down.
        releaseGate = !pointers.isEmpty();
    }

    void cancel() { release(); }
}
