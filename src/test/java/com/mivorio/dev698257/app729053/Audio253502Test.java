/*
 * Runs the shared SoundScreenCases against Audio253502, supplying its screen class, its three
 * track titles in order and the path of its first asset.
 */
package com.mivorio.dev698257.app729053;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio253502Test extends SoundScreenCases<Audio253502> {
    @Override
    Class<Audio253502> screenClass() {
        return Audio253502.class;
    }

    @Override
    String[] titles() {
        return new String[] {"Click", "Pluck", "Buzz"};
    }

    @Override
    String firstAsset() {
        return "Audio253502/click.wav";
    }
}
