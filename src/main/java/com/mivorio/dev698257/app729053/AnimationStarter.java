/*
 * Runnable that starts a given animation on a view when run, holding the view only weakly so a
 * pending task does not keep it alive.
 */
package com.mivorio.dev698257.app729053;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {
    private final Animation animation;
    private final WeakReference<View> viewRef;

    public AnimationStarter(View view, Animation animation) {
        // Only the view is held weakly; the animation is kept strongly.
        this.viewRef = new WeakReference<>(view);
        this.animation = animation;
    }

    @Override
    public final void run() {
        View view = this.viewRef.get();
        // A collected view, a null animation or a hidden view is skipped.
        if (view != null && animation != null && view.getVisibility() != View.GONE) {
            view.startAnimation(animation);
        }
    }
}
