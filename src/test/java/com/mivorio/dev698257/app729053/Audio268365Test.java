/*
 * Runs the shared ExpandableScreenCases against Audio268365, supplying its screen class, four
 * track titles, its first asset's path, and a hook that reads Audio268365_PlaylistManager's status
 * through getStatus on the given context.
 */
package com.mivorio.dev698257.app729053;

import android.content.ContextWrapper;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio268365Test extends ExpandableScreenCases<Audio268365> {
    @Override
    Class<Audio268365> screenClass() {
        return Audio268365.class;
    }

    @Override
    String[] titles() {
        return new String[] {"Click", "Pluck", "Buzz", "Whistle"};
    }

    @Override
    String firstAsset() {
        return "Audio268365/click.wav";
    }

    @Override
    PlaylistStatus managerStatus(ContextWrapper context) {
        return Audio268365_PlaylistManager.getStatus(context);
    }
}
