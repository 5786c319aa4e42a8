/*
 * Runs the shared SoundScreenCases against Audio253553, supplying its screen class, its three
 * track titles in order and the path of its first asset.
 */
package com.mivorio.dev698257.app729053;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio253553Test extends SoundScreenCases<Audio253553> {
    @Override
    Class<Audio253553> screenClass() {
        return Audio253553.class;
    }

    @Override
    String[] titles() {
        return new String[] {"Click", "Pluck", "Buzz"};
    }

    @Override
    String firstAsset() {
        return "Audio253553/click.wav";
    }
}
