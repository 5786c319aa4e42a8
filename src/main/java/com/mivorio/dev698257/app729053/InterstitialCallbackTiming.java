package com.mivorio.dev698257.app729053;

/**
 * When an interstitial runs the action that waits on it: before it is shown, once it shows, when
 * it finishes, or when it finishes or is closed.
 */
public final class InterstitialCallbackTiming {
    /**
     * Callers pass one of these plain int values; nothing here checks the range.
     */
    public static final int BEFORE_SHOW = 0;
    public static final int AFTER_SHOW = 1;
    public static final int AFTER_FINISH = 2;
    public static final int AFTER_FINISH_OR_CLOSE = 3;

    /**
     * No instances are made, since the class only holds constants.
     */
    private InterstitialCallbackTiming() {
    }
}
