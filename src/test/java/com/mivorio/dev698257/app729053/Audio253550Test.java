/*
 * Runs the shared ExpandableScreenCases against Audio253550, supplying its screen class, four
 * track titles, its first asset's path, and a hook that reads Audio253550_PlaylistManager's status
 * through getStatus on the given context.
 */
package com.mivorio.dev698257.app729053;

import android.content.ContextWrapper;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio253550Test extends ExpandableScreenCases<Audio253550> {
    @Override
    Class<Audio253550> screenClass() {
        return Audio253550.class;
    }

    @Override
    String[] titles() {
        return new String[] {"Click", "Pluck", "Buzz", "Whistle"};
    }

    @Override
    String firstAsset() {
        return "Audio253550/click.wav";
    }

    @Override
    PlaylistStatus managerStatus(ContextWrapper context) {
        return Audio253550_PlaylistManager.getStatus(context);
    }
}
