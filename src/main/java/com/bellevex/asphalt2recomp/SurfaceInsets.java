package com.bellevex.asphalt2recomp;

final class SurfaceInsets {
    /**
     * Returns how far the output rectangle reaches into each safe-area margin,
     * as left, top, right and bottom values that are never negative.
     */
    static int[] relative(int width, int height, int left, int top,
                          int outputWidth, int outputHeight,
                          int safeLeft, int safeTop,
                          int safeRight, int safeBottom) {
        // Example: width 1000, left 0, outputWidth 1000, safeRight 40 gives a right value of 0 +
        // 1000 - (1000 - 40) = 40.
        return new int[] {
                Math.max(0, safeLeft - left),
                Math.max(0, safeTop - top),
                Math.max(0, left + outputWidth - (width - safeRight)),
                Math.max(0, top + outputHeight - (height - safeBottom))
        };
    }

    private SurfaceInsets() {}
}
