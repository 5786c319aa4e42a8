/*
 * Runs the shared SoundScreenCases against Audio253551, supplying its screen class, its three
 * track titles in order and the path of its first asset.
 */
package com.mivorio.dev698257.app729053;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio253551Test extends SoundScreenCases<Audio253551> {
    @Override
    Class<Audio253551> screenClass() {
        return Audio253551.class;
    }

    @Override
    String[] titles() {
        return new String[] {"Click", "Pluck", "Buzz"};
    }

    @Override
    String firstAsset() {
        return "Audio253551/click.wav";
    }
}
