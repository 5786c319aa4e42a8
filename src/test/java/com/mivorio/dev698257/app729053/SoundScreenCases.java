/*
 * Shared UI tests that every sound screen subclass inherits, run on the activity class the
 * subclass names, with its titles in list order and its first asset path. A new Device is made
 * before each test; open launches the screen through it and keeps the activity and its
 * RecyclerView in fields that the helpers read. The helpers click views, read text, prepare the
 * toolbar menu, pick row context-menu entries and read the latest dialog. After each action the
 * tests call device.run() before they assert on views or on device.player.
 */
package com.mivorio.dev698257.app729053;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** What a user does on every sound screen, run on the screen a subclass names, from the launcher. */
abstract class SoundScreenCases<T extends MivorioActivity> {
    Device device;
    T screen;
    /**
     * Null until open runs; open replaces it together with screen.
     */
    RecyclerView list;

    abstract Class<T> screenClass();

    /** The titles of the screen's tracks, in list order. */
    abstract String[] titles();

    /** The asset path of the first track. */
    abstract String firstAsset();

    @Before
    public void startTheDevice() {
        device = new Device();
    }

    void open() {
        // Calling open again, as shuffleAndRepeatCycleAndAreKept does, swaps in a new screen
        // instance, which shows whether settings outlast the screen.
        screen = device.open(screenClass());
        list = screen.findViewById(R.id.recycler);
    }

    void click(int id) {
        screen.findViewById(id).performClick();
        device.run();
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    Menu menu() {
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        // The menu is prepared first so that the checked items match the current shuffle and
        // repeat modes when they are read.
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Long-presses the row and picks the menu entry with that title. */
    void pickFromRowMenu(int position, int titleId) {
        // A context menu built by hand from the row, standing in for a long press.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        Device.row(list, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Every item whose title matches is selected, so two entries with the same title would
            // both fire.
            if (screen.getString(titleId).equals(menu.getItem(i).getTitle().toString())) {
                screen.onContextItemSelected(menu.getItem(i));
            }
        }
        device.run();
    }

    String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void itsTracksShow() {
        open();
        assertEquals(titles().length, list.getAdapter().getItemCount());
        for (int i = 0; i < titles().length; i++) {
            assertEquals(titles()[i], ((TextView) Device.row(list, i).findViewById(R.id.title)).getText().toString());
        }
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollow() {
        open();
        Device.row(list, 1).performClick();
        device.run();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(titles()[1], text(R.id.track_title));
        // The expected total comes from the duration Robolectric's media player reports for the
        // track, shown as minutes:seconds.
        assertEquals("0:01", text(R.id.time_total));
        assertEquals(View.VISIBLE, Device.row(list, 1).findViewById(R.id.playing_indicator).getVisibility());

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, device.player.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Next from row 1 goes to row 2 and prev comes back, so the screen needs at least three
        // tracks.
        click(R.id.next);
        assertEquals(titles()[2], device.player.getTrackTitle());
        click(R.id.prev);
        assertEquals(titles()[1], device.player.getTrackTitle());
        click(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, device.player.getPlaybackState());
    }

    @Test
    public void aDragSeeksAndTheTimeMovesOnThenBlinksWhilePaused() {
        // Every source reports 120000 ms, that is 2:00, so a seek to 61000 ms fits and shows as
        // "1:01".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(120000, 0));
        open();
        Device.row(list, 0).performClick();
        device.run();
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // fromUser true makes this count as a drag by the user, not a progress update made by
        // code.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        device.run();
        assertEquals("1:01", text(R.id.time_current));
        // After two more seconds of playback the bar has passed 62000, and the shown time still
        // matches the bar's progress.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(seekBar.getProgress() > 62000);
        assertEquals(TimeFormatter.format(seekBar.getProgress()), text(R.id.time_current));
        click(R.id.pause);
        // While paused the current time blinks; 500 ms after the pause it is hidden.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
    }

    @Test
    public void aClosedScreenStopsBlinkingItsTime() {
        open();
        Device.row(list, 0).performClick();
        device.run();
        click(R.id.pause);
        View time = screen.findViewById(R.id.time_current);
        // The visibility is recorded once the screen is destroyed and must stay the same for 1.5
        // s, so no blink runs for a closed screen.
        device.screen.pause().stop().destroy();
        int visibility = time.getVisibility();
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertEquals(visibility, time.getVisibility());
    }

    @Test
    public void playOnAFreshScreenStartsTheFirstTrack() {
        open();
        click(R.id.play);
        assertEquals(titles()[0], device.player.getTrackTitle());
    }

    @Test
    public void shuffleAndRepeatCycleAndAreKept() {
        open();
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        // Two taps go from off to repeat-all, and the third tap below returns to off, so the cycle
        // has one other mode between them.
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());

        // The repeat mode is picked from the menu this time; after reopening, it and the shuffle
        // set earlier are still checked, and the player uses ONE_TRACK.
        screen.onOptionsItemSelected(menu().findItem(R.id.repeat_mode_single));
        open();
        assertTrue(menu().findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, device.player.getRepeatMode());
    }

    @Test
    public void trackInfoShowsTheTags() throws Exception {
        // The tags are registered before the screen opens, under the same asset slice the screen
        // will read.
        Media.tag(Media.asset(firstAsset()), titles()[0], "Ringer", "Sounds", "2020");
        open();
        pickFromRowMenu(0, R.string.audio_context_menu_track_info);
        assertEquals(titles()[0], dialogText(R.id.title_text));
        assertEquals("Ringer", dialogText(R.id.artist_text));
        assertEquals("Sounds", dialogText(R.id.album_text));
        assertEquals("2020", dialogText(R.id.year_text));
    }

    @Test
    public void upGoesBackToTheParent() {
        open();
        // android.R.id.home is the Up button, which starts Activity000 and finishes this screen.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(Activity000.class.getName(), up.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
