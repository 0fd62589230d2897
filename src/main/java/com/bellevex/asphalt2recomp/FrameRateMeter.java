/*
 * Turns frame-count samples into a rate that is recomputed once a window reaches one second and
 * otherwise repeats its last value.
 */
package com.bellevex.asphalt2recomp;

/** Converts a frame counter into frames per second over windows of at least one second. */
final class FrameRateMeter {
    private double rate = Double.NaN;
    private long windowFrames;
    private long windowNanos;
    private long lastFrames;
    private long lastNanos;
    private boolean initialized;

    void reset() {
        initialized = false;
        rate = Double.NaN;
    }

    double sample(long frameCount, long uptimeNanos) {
        // A counter or clock that goes backwards restarts the window and gives NaN until a second
        // passes; 60 frames in 1.0 s gives 60.0.
        if (!initialized || frameCount < lastFrames || uptimeNanos < lastNanos) {
            initialized = true;
            windowFrames = frameCount;
            windowNanos = uptimeNanos;
            rate = Double.NaN;
        }
        lastFrames = frameCount;
        lastNanos = uptimeNanos;
        long elapsed = uptimeNanos - windowNanos;
        if (elapsed >= 1_000_000_000L) {
            rate = (frameCount - windowFrames) * 1_000_000_000.0 / elapsed;
            windowFrames = frameCount;
            windowNanos = uptimeNanos;
        }
        return rate;
    }
}
