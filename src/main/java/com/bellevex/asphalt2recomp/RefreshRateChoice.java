/*
 * Returns the index of the highest refresh rate, at most 120.05, among modes matching the active
 * size, keeping the earliest on ties; -1 when none match or the arrays differ in length.
 */
package com.bellevex.asphalt2recomp;

final class RefreshRateChoice {
    static int choose(int activeWidth, int activeHeight, int[] widths,
            int[] heights, float[] rates) {
        if (widths.length != heights.length || widths.length != rates.length)
            return -1;
        int result = -1;
        float best = 0f;
        for (int i = 0; i < rates.length; i++) {
            float rate = rates[i];
            if (widths[i] == activeWidth && heights[i] == activeHeight &&
                    rate > best && rate <= 120.05f) {
                result = i;
                best = rate;
            }
        }
        return result;
    }
}
