/*
 * Base class for interstitial ad helpers. Subclasses supply loading and showing, and getState
 * picks when the action passed to show runs: before showing, right after showing, when the ad
 * finishes, or on finish or close. show stores the action, and subclasses call finishAndReset or
 * finishOnClose when the ad ends; each path tells AdManager the interstitial is done. Static
 * members separately keep a receiver for audio STATE_CHANGED broadcasts that records the current
 * item when a pause was pending.
 */
package com.mivorio.dev698257.app729053;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    protected abstract boolean isReady(Activity activity);
    protected abstract boolean isLoaded();
    protected abstract int getState();
    protected abstract void load();
    protected abstract boolean tryShow(Activity activity);
    protected void onDismissed() { }
    /**
     * Runs the pending action for the AFTER_FINISH and AFTER_FINISH_OR_CLOSE timings, and tells
     * AdManager in every case.
     */
    protected final void finishAndReset() {
        if (getState() == InterstitialCallbackTiming.AFTER_FINISH || getState() == InterstitialCallbackTiming.AFTER_FINISH_OR_CLOSE) {
            runPending();
        }
        AdManager.onInterstitialDone();
    }
    /**
     * Runs the pending action only for AFTER_FINISH_OR_CLOSE, but tells AdManager in every case.
     */
    protected final void finishOnClose() {
        if (getState() == InterstitialCallbackTiming.AFTER_FINISH_OR_CLOSE) {
            runPending();
        }
        AdManager.onInterstitialDone();

    }
    boolean enabled = true;
    private Runnable pendingAction;

    /**
     * Clearing the action after it runs means a later hook finds null, so one show runs its action
     * at most once.
     */
    private void runPending() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    // Returns true if the ad is being shown, false if pendingAction has been run right away.
    public final boolean show(Activity activity, Runnable pendingAction) {
        this.pendingAction = pendingAction;

        // BEFORE_SHOW runs the action before tryShow is even tried.
        if (getState() == InterstitialCallbackTiming.BEFORE_SHOW) {
            runPending();
            AdManager.onInterstitialDone();
        }

        boolean show = tryShow(activity);

        // If tryShow fails under AFTER_FINISH, the action runs now and show returns false. Under
        // BEFORE_SHOW, runPending finds null here, so nothing runs twice.
        if (!show || getState() == InterstitialCallbackTiming.AFTER_SHOW) {
            runPending();
            // Under BEFORE_SHOW, AdManager has been told above already.
            if (getState() != InterstitialCallbackTiming.BEFORE_SHOW)
                AdManager.onInterstitialDone();
        }
        return show;
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "com.mivorio.dev698257.app729053.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                String state = intent.getStringExtra("com.mivorio.dev698257.app729053.extra.STATE");
                // Only a Paused state with a pause pending stores CURRENT_ITEM and clears the
                // flag, so only the first pause after a request is recorded.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Paused:
                        if (pausePending) {
                            currentItem = intent.getParcelableExtra("com.mivorio.dev698257.app729053.extra.CURRENT_ITEM");
                            pausePending = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private static AudioServiceReceiver stateReceiver;
    static boolean playing, pausePending;
    static Context appContext;
    static AudioItem currentItem;
    /**
     * Registers at most once; later calls do nothing until unregisterReceiver clears the field.
     */
    static void registerReceiver(Context context) {
        if (stateReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev698257.app729053.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            context.registerReceiver(stateReceiver, filter);
        }
    }
    /**
     * The reference is cleared even when unregistering throws, so a later registerReceiver
     * registers again.
     */
    static void unregisterReceiver(Context context) {
        if (stateReceiver != null) {
            try {
                context.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            stateReceiver = null;
        }
    }
}
