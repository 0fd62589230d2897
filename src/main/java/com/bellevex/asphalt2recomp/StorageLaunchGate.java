package com.bellevex.asphalt2recomp;

final class StorageLaunchGate {
    enum Action { NONE, REQUEST, START }
    private boolean waiting;
    private boolean settings;
    StorageLaunchGate(boolean waiting) { this(waiting, false); }
    StorageLaunchGate(boolean waiting, boolean settings) {
        this.waiting = waiting;
        this.settings = settings;
    }
    boolean waiting() { return waiting; }
    boolean settings() { return settings; }
    static boolean settingsRequest(boolean allFilesAccess,
                                   boolean askedBefore,
                                   boolean rationale) {
        // All-files access is granted only in settings. Otherwise settings open once the
        // permission was asked before and no rationale shows, as the dialog no longer appears.
        return allFilesAccess || (askedBefore && !rationale);
    }
    Action play(boolean ready) { return play(ready, false); }
    Action play(boolean ready, boolean directSettings) {
        // While a request is pending, further play presses do nothing, so only one request is ever
        // outstanding.
        if (waiting) return Action.NONE;
        if (ready) return Action.START;
        waiting = true;
        settings = directSettings;
        return Action.REQUEST;
    }
    Action resumed(boolean ready) {
        // Resuming only completes a pending request that went through settings.
        return settings ? result(ready) : Action.NONE;
    }
    Action result(boolean granted) {
        // A result with nothing pending is ignored, so a second callback after the first cannot
        // start the game again.
        if (!waiting) return Action.NONE;
        waiting = false;
        return granted ? Action.START : Action.NONE;
    }
    void cancel() { waiting = false; }
}
