/*
 * Computes the touch controls for either a race layout or a full PSP button layout from the view
 * size, inset margins and style options, all in the constructor. One scale factor fitted to the
 * area left after insets sizes every button and places the FPS readout; when that area is not
 * positive no buttons are built and scale and fpsWidth are 0. RaceTouchModel hit-tests against
 * buttons, bounds touches with contains and uses sameGeometry to skip rebuilding unchanged
 * layouts.
 */
package com.bellevex.asphalt2recomp;

import java.util.ArrayList;

final class RaceTouchLayout {
    enum Icon {
        NOS(0, 0, 328, 328), BRAKE(0, 0, 328, 328), PAUSE(10, 15, 92, 108), CAMERA(10, 10, 92, 92);
        final int sourceLeft, sourceTop, sourceRight, sourceBottom;
        Icon(int sourceLeft, int sourceTop, int sourceRight, int sourceBottom) {
            this.sourceLeft = sourceLeft; this.sourceTop = sourceTop;
            this.sourceRight = sourceRight; this.sourceBottom = sourceBottom;
        }
    }

    static final class Button {
        final float left, top, right, bottom;
        final int mask; final Icon icon; final String label; final boolean round;
        Button(float left, float top, float right, float bottom,
                int mask, Icon icon, String label, boolean round) {
            this.left = left; this.top = top; this.right = right; this.bottom = bottom;
            this.mask = mask; this.icon = icon; this.label = label; this.round = round;
        }
        float centerX() { return (left + right) * 0.5f; }
        float centerY() { return (top + bottom) * 0.5f; }
        /**
         * The box is half-open, excluding right and bottom edges; with precise set, round buttons
         * also need the point inside the inscribed ellipse, so a corner gives dx*dx+dy*dy = 2 and
         * misses.
         */
        boolean contains(float px, float py, boolean precise) {
            if (px < left || px >= right || py < top || py >= bottom) return false;
            if (!precise || !round) return true;
            float dx = (px - centerX()) / ((right - left) * 0.5f);
            float dy = (py - centerY()) / ((bottom - top) * 0.5f);
            return dx * dx + dy * dy <= 1f;
        }
    }

    static final int LEFT_MASK = PspInput.LEFT;
    static final int RIGHT_MASK = PspInput.RIGHT;
    static final int NOS_MASK = PspInput.CIRCLE;
    static final int BRAKE_MASK = PspInput.SQUARE;
    static final int PAUSE_MASK = PspInput.START;
    static final int CAMERA_MASK = PspInput.SELECT;

    final boolean race; final float width, height; final boolean usable;
    private final boolean experimental, aspectRegion;
    private final float insetLeft, insetTop, insetRight, insetBottom, density;
    final float scale, fpsLeft, fpsTop, fpsWidth;
    final Button[] buttons;

    /**
     * Overloads default style to 0 and aspect lock off; style 1 selects the experimental race
     * layout, and the psp layout ignores both.
     */
    static RaceTouchLayout race(float w, float h, float l, float t, float r, float b) {
        return race(w, h, l, t, r, b, 0);
    }

    static RaceTouchLayout race(float w, float h, float l, float t, float r, float b, int style) {
        return race(w, h, l, t, r, b, style, false);
    }

    static RaceTouchLayout race(float w, float h, float l, float t, float r, float b,
            int style, boolean pspAspectLock) {
        return new RaceTouchLayout(w, h, l, t, r, b, 1f, true, style, pspAspectLock);
    }

    static RaceTouchLayout psp(float w, float h, float l, float t, float r, float b, float density) {
        return new RaceTouchLayout(w, h, l, t, r, b, density, false, 0, false);
    }

    private RaceTouchLayout(float w, float h, float l, float t, float r, float b,
            float density, boolean race, int style, boolean pspAspectLock) {
        width = w; height = h; this.race = race;
        experimental = race && style == 1;
        aspectRegion = race && pspAspectLock;
        insetLeft = l; insetTop = t; insetRight = r; insetBottom = b;
        this.density = density;
        float usableWidth = w - l - r;
        float usableHeight = h - t - b;
        usable = w > 0f && h > 0f && usableWidth > 0f && usableHeight > 0f;
        // Race scale fits 1284 by 597 units into the usable area, e.g. 2568x1000 gives min(2,
        // 1.675) = 1.675; PSP scale is density capped at usableHeight/330.
        scale = usable ? (race ? Math.min(usableWidth / 1284f, usableHeight / 597f) :
                Math.min(density, usableHeight / 330f)) : 0f;

        float rightEdge = w - r;
        // Pause and camera span 121 units centered, shifted left so 237 units (the FPS readout at
        // 129 plus its 108 width) still fit before the right inset, but never left of the left
        // inset.
        float controlLeft = Math.max(l, Math.min((w - 121f * scale) * 0.5f,
                rightEdge - 237f * scale));
        float controlTop = t + 10f * scale;
        float[] fps;
        if (race) {
            if (experimental) {
                // Region covered by the 480x272 game image when the aspect is locked
                float gameWidth = aspectRegion ? (480f * Math.min(w / 480f, h / 272f)) : w;
                float gameOriginX = (w - gameWidth) * 0.5f;
                // The readout starts at 79% of the game width and may not pass 87.5% of it or the
                // right inset; its width shrinks to the room left, never below 0.
                float safeRight = Math.min(rightEdge, gameOriginX + gameWidth * 0.875f);
                float logicalFpsLeft = gameOriginX + gameWidth * 0.79f;
                float left = Math.max(l, Math.min(logicalFpsLeft, safeRight));
                fps = new float[] {
                        left,
                        t + 71.36585f * scale,
                        Math.max(0f, Math.min(108f * scale, safeRight - left))
                };
            } else {
                fps = new float[] { controlLeft + 129f * scale, controlTop, 108f * scale };
            }
        } else {
            // PSP readout runs along the top-left of the usable area across its width less 4
            // units.
            fps = new float[] { l + 4f * scale, t + scale, Math.max(0f, usableWidth - 4f * scale) };
        }
        // Only fpsWidth is forced to 0 when unusable; fpsLeft and fpsTop keep computed values.
        fpsLeft = fps[0]; fpsTop = fps[1]; fpsWidth = usable ? fps[2] : 0f;

        ArrayList<Button> list = new ArrayList<>();
        if (usable) {
            float bottom = h - b;
            float s = scale;
            if (race) {
                if (experimental) {
                    // Experimental style pins pause and camera near the top of the right inset
                    // edge, camera left of pause.
                    float edgeButtonTop = t + 18f * s;
                    list.add(new Button(rightEdge - 55f * s, edgeButtonTop, rightEdge - 15f * s,
                            edgeButtonTop + 45.365852f * s, PAUSE_MASK, Icon.PAUSE, "PAUSE", false));
                    list.add(new Button(rightEdge - 107f * s, edgeButtonTop,
                            rightEdge - 67f * s, edgeButtonTop + 40f * s, CAMERA_MASK,
                            Icon.CAMERA, "CAMERA", false));
                } else {
                    list.add(new Button(controlLeft, controlTop, controlLeft + 55f * s,
                            controlTop + 62.378048f * s, PAUSE_MASK, Icon.PAUSE, "PAUSE", false));
                    list.add(new Button(controlLeft + 66f * s, controlTop, controlLeft + 121f * s,
                            controlTop + 55f * s, CAMERA_MASK, Icon.CAMERA, "CAMERA", false));
                }
                // NOS and brake are mirrored pairs measured in from each inset edge, e.g. usable
                // width 2000 with l = 0 puts NOS centers at 400 and 1600 and brake at 270 and
                // 1730.
                float buttonSize = 140f * s;
                float nosX = usableWidth * 0.2f;
                float brakeX = usableWidth * 0.135f;
                add(list, l + nosX, t + usableHeight * 0.635f, buttonSize, buttonSize, NOS_MASK, Icon.NOS, "NOS", true);
                add(list, rightEdge - nosX, t + usableHeight * 0.635f, buttonSize, buttonSize, NOS_MASK, Icon.NOS, "NOS", true);
                add(list, l + brakeX, t + usableHeight * 0.855f, buttonSize, buttonSize, BRAKE_MASK, Icon.BRAKE, "BRAKE", true);
                add(list, rightEdge - brakeX, t + usableHeight * 0.855f, buttonSize, buttonSize, BRAKE_MASK, Icon.BRAKE, "BRAKE", true);
            } else {
                // The D-pad is a diamond of arrows one 51-unit step from a center 104 units in
                // from the bottom-left corner.
                float padX = l + 104f * s; float padY = bottom - 104f * s;
                float padStep = 51f * s; float padSize = 50f * s;
                add(list, padX, padY - padStep, padSize, padSize, PspInput.UP, null, "\u25b2", false);
                add(list, padX + padStep, padY, padSize, padSize, PspInput.RIGHT, null, "\u25b6", false);
                add(list, padX, padY + padStep, padSize, padSize, PspInput.DOWN, null, "\u25bc", false);
                add(list, padX - padStep, padY, padSize, padSize, PspInput.LEFT, null, "\u25c0", false);
                // Face buttons form a diamond 108 units in from the bottom-right corner and are
                // marked round for precise tests.
                float faceX = rightEdge - 108f * s; float faceY = bottom - 108f * s;
                float faceStep = 53f * s; float faceSize = 54f * s;
                add(list, faceX, faceY + faceStep, faceSize, faceSize, PspInput.CROSS, null, "\u00d7", true);
                add(list, faceX + faceStep, faceY, faceSize, faceSize, PspInput.CIRCLE, null, "\u25cb", true);
                add(list, faceX - faceStep, faceY, faceSize, faceSize, PspInput.SQUARE, null, "\u25a1", true);
                add(list, faceX, faceY - faceStep, faceSize, faceSize, PspInput.TRIANGLE, null, "\u25b3", true);
                float centerX = (l + rightEdge) * 0.5f; float y = bottom - 21f * s;
                add(list, centerX - 58f * s, y, 90f * s, 34f * s, PspInput.SELECT, null, "SELECT", false);
                add(list, centerX + 58f * s, y, 90f * s, 34f * s, PspInput.START, null, "START", false);
            }
        }
        buttons = list.toArray(new Button[0]);
    }

    private static void add(ArrayList<Button> out, float cx, float cy, float w, float h,
            int mask, Icon icon, String label, boolean round) {
        out.add(new Button(cx - w * 0.5f, cy - h * 0.5f, cx + w * 0.5f, cy + h * 0.5f, mask, icon, label, round));
    }

    /**
     * Compares each value the geometry depends on; style matters only through experimental, so
     * styles other than 1 compare equal.
     */
    boolean sameGeometry(RaceTouchLayout other) {
        return width == other.width && height == other.height && race == other.race &&
                experimental == other.experimental && aspectRegion == other.aspectRegion &&
                density == other.density &&
                insetLeft == other.insetLeft && insetTop == other.insetTop &&
                insetRight == other.insetRight && insetBottom == other.insetBottom;
    }

    /**
     * Bounds the whole view, not the inset area, and rejects everything when unusable.
     */
    boolean contains(float x, float y) {
        return usable && x >= 0f && x < width && y >= 0f && y < height;
    }

    /**
     * Returns the first precise hit in list order (pause, camera, NOS, brake), or -1 for none.
     */
    int hitIcon(float x, float y) {
        for (int i = 0; i < buttons.length; i++) {
            if (buttons[i].contains(x, y, true)) return i;
        }
        return -1;
    }
}
