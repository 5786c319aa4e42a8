/*
 * Plain JUnit tests of Playlist on its own: moving forward and back under each repeat mode,
 * shuffling, and the two ways of comparing playlists, all on small playlists the helper builds
 * from file names.
 */
package com.mivorio.dev698257.app729053;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class PlaylistTest {
    /**
     * Each name serves as title, description and file of one track of type "asset", so
     * playlist("A/1", "a", "b") has two tracks under id "A/1".
     */
    static Playlist playlist(String id, String... files) {
        String[] types = new String[files.length];
        java.util.Arrays.fill(types, "asset");
        return new Playlist.PlaylistExpander(id, "Test").addTracks(files, files, files, types).build();
    }

    @Test
    public void advanceAtTheEndFollowsTheRepeatMode() {
        Playlist list = playlist("A/1", "a", "b", "c");
        list.setCurrentIndex(2);
        // With the default repeat mode, a track ending at the last index 2 returns false and the
        // index stays at 2.
        assertFalse(list.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays index 2 when a track ends, yet a MANUAL advance still moves on, 0 to
        // 1.
        assertTrue(list.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, list.getCurrentIndex());
        list.setCurrentIndex(0);
        assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(2);
        // ALL_TRACKS wraps from the last index 2 back to 0.
        assertTrue(list.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, list.getCurrentIndex());
    }

    @Test
    public void previousAtTheStartStaysOrWraps() {
        Playlist list = playlist("A/1", "a", "b", "c");
        list.setCurrentIndex(0);
        assertFalse(list.previous());
        assertEquals(0, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Under ALL_TRACKS, going back from 0 wraps to the last index, 2.
        assertTrue(list.previous());
        assertEquals(2, list.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
        Playlist list = playlist("A/1", "a", "b", "c", "d", "e", "f");
        list.setCurrentIndex(3);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffling keeps index 3 current; the loop fails if any index repeats and ends when
        // advance returns false, so 6 distinct indexes means every track played once.
        list.shuffle();
        assertEquals(3, list.getCurrentIndex());
        Set<Integer> played = new HashSet<>();
        played.add(list.getCurrentIndex());
        while (list.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            assertTrue(played.add(list.getCurrentIndex()));
        }
        assertEquals(6, played.size());
    }

    @Test
    public void sameAsComparesIdsAndEqualToComparesTracks() {
        Playlist list = playlist("A/1", "a", "b");
        Playlist refreshed = playlist("A/1", "a", "b", "c");
        // Same id "A/1" counts as the same playlist despite a different track count, while
        // isEqualTo needs both the id and the tracks to match.
        assertTrue(list.isSameAs(refreshed));
        assertFalse(list.isEqualTo(refreshed));
        assertTrue(list.isEqualTo(playlist("A/1", "a", "b")));
        assertFalse(list.isSameAs(playlist("B/1", "a", "b")));
        assertFalse(list.isEqualTo(playlist("B/1", "a", "b")));
    }
}
