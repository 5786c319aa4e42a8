/*
 * Runs the shared ExpandableScreenCases against Audio253556, with four titles and a status hook on
 * Audio253556_PlaylistManager.readStatus. It also adds one case checking that the refresh menu
 * item leaves the current track in place.
 */
package com.mivorio.dev698257.app729053;

import static org.junit.Assert.assertEquals;

import android.content.ContextWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio253556Test extends ExpandableScreenCases<Audio253556> {
    @Override
    Class<Audio253556> screenClass() {
        return Audio253556.class;
    }

    @Override
    String[] titles() {
        return new String[] {"Click", "Pluck", "Buzz", "Whistle"};
    }

    @Override
    String firstAsset() {
        return "Audio253556/click.wav";
    }

    @Override
    PlaylistStatus managerStatus(ContextWrapper context) {
        return Audio253556_PlaylistManager.readStatus(context);
    }

    @Test
    public void refreshKeepsTheCurrentTrack() {
        open();
        // Row 1 starts Pluck. If refresh keeps that position, next gives titles()[2], Buzz; a
        // reset to the first track would make next give Pluck instead.
        Device.row(list, 1).performClick();
        device.run();
        // Each device.run() after a step delivers the service intents that the click or the
        // refresh started.
        screen.onOptionsItemSelected(menu().findItem(R.id.refresh));
        device.run();
        click(R.id.next);
        assertEquals(titles()[2], device.player.getTrackTitle());
    }
}
