package com.mivorio.dev698257.app729053;

/**
 * How the player gets a track's sound: streamed from its source.
 */
public enum PlayerType {
    /**
     * This is the only value, so code that switches on PlayerType has one case.
     */
    STREAM
}
