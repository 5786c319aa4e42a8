/*
 * Runs the shared ExpandableScreenCases against Audio253549, supplying its screen class, four
 * track titles, its first asset's path, and a hook that reads Audio253549_PlaylistManager's status
 * through readStatus on the given context.
 */
package com.mivorio.dev698257.app729053;

import android.content.ContextWrapper;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio253549Test extends ExpandableScreenCases<Audio253549> {
    @Override
    Class<Audio253549> screenClass() {
        return Audio253549.class;
    }

    @Override
    String[] titles() {
        return new String[] {"Click", "Pluck", "Buzz", "Whistle"};
    }

    @Override
    String firstAsset() {
        return "Audio253549/click.wav";
    }

    @Override
    PlaylistStatus managerStatus(ContextWrapper context) {
        return Audio253549_PlaylistManager.readStatus(context);
    }
}
