package com.mivorio.dev698257.app729053;

/**
 * Hears from AudioFocusHelper when audio focus is lost (canDuck: the volume may only be lowered)
 * and when it comes back.
 */
public interface FocusCallback {
    void onFocusLost(boolean canDuck);

    /**
     * Also called after a ducked loss, when full volume may return.
     */
    void onFocusGained();
}
