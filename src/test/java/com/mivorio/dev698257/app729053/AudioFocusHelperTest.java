/*
 * Checks that AudioFocusHelper turns raw AudioManager focus-change codes into calls on a
 * FocusCallback, which are recorded as strings in order.
 */
package com.mivorio.dev698257.app729053;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioFocusHelperTest {
    @Test
    public void focusChangesReachTheCallback() {
        List<String> heard = new ArrayList<>();
        AudioFocusHelper helper = new AudioFocusHelper(RuntimeEnvironment.getApplication(), new FocusCallback() {
            @Override
            public void onFocusLost(boolean canDuck) {
                heard.add("lost " + canDuck);
            }

            @Override
            public void onFocusGained() {
                heard.add("gained");
            }
        });
        // The codes are LOSS_TRANSIENT_CAN_DUCK, LOSS_TRANSIENT, LOSS, GAIN and GAIN_TRANSIENT.
        // Only the first is heard as a duckable loss, and GAIN_TRANSIENT adds nothing, so five
        // changes give four entries.
        for (int change : new int[] {-3, -2, -1, 1, 2}) {
            helper.onAudioFocusChange(change);
        }
        assertEquals(List.of("lost true", "lost false", "lost false", "gained"), heard);
    }
}
