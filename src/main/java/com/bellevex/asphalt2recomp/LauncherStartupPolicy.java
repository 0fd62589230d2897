/*
 * A one-shot latch for the launcher's automatic game start: ready grants the start once, when
 * files are verified and storage is allowed, and returnedFromGame closes the latch without
 * granting.
 */
package com.bellevex.asphalt2recomp;

final class LauncherStartupPolicy {
    private boolean consumed;

    LauncherStartupPolicy(boolean alreadyConsumed) {
        consumed = alreadyConsumed;
    }

    boolean ready(boolean filesVerified, boolean storageAllowed) {
        if (consumed || !filesVerified || !storageAllowed) return false;
        consumed = true;
        return true;
    }

    void returnedFromGame() {
        consumed = true;
    }

    boolean consumed() {
        return consumed;
    }
}
