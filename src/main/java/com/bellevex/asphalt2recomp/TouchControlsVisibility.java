/*
 * Remembers whether touch or physical input came last, with touch as the default; buttons show
 * only for touch while the scene doesn't hide them.
 */
package com.bellevex.asphalt2recomp;

final class TouchControlsVisibility {
    private boolean touchPreferred = true;
    private boolean sceneHidden;
    void physicalInput() { touchPreferred = false; }
    void touchInput() { touchPreferred = true; }
    void setSceneHidden(boolean hidden) { sceneHidden = hidden; }
    boolean touchPreferred() { return touchPreferred; }
    boolean buttonsVisible() { return touchPreferred && !sceneHidden; }
}
