/*
 * Holds a screen's tracks with a play cursor and shuffle and repeat modes. PlaylistExpander
 * gathers fields and tracks, from resource string arrays or from a saved file, and build() passes
 * them to the constructor. The constructor copies the tracks, seeds an identity play order and
 * shuffles it when SHUFFLE is set. advance() and previous() walk the tracks in play order: list
 * order under SEQUENTIAL, the shuffleOrder permutation under SHUFFLE. PlaylistLoader reads a JSON
 * file in the app's private storage, and toPlaylist() rebuilds the playlist through an expander;
 * save() writes one back.
 */
package com.mivorio.dev698257.app729053;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks a screen plays, in list order, with the play cursor and the shuffle and repeat
 * modes. Its id names the screen's asset folder before the first '/'.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the cursor moves on: the user asked, or the track ended. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /** Where the playlist came from: built by the app from its track arrays. */
    public enum PlaylistSource { AUTOMATIC }

    /** The track type that expands into tracks: its file entry lists one track per line. */
    static final String LIST_TYPE = "list";

    /**
     * Shared by every playlist's shuffle(); resetRandom() replaces it with a fresh generator.
     */
    private static Random random = new Random();

    public final String id;
    public final String title;
    public final String folder;
    public final String description;
    public final String imageUrl;
    public final String author;
    public final String link;
    public final String ownerClass;
    public final PlaylistSource source;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    private final List<AudioItem> items;
    /**
     * A permutation of 0..size-1 that gives the play order under SHUFFLE. It is kept in SEQUENTIAL
     * mode too, so switching shuffleMode back without calling shuffle() reuses the last order.
     */
    private final List<Integer> shuffleOrder = new ArrayList<>();
    /**
     * Index into items in list order, not play order; -1 means there is no current track.
     */
    int currentIndex = -1;
    /** Where play stands in the current track, in milliseconds; an expanded copy takes it over. */
    public int position;

    Playlist(PlaylistExpander expander) {
        id = expander.playlistId;
        title = expander.title;
        // Example: id "rock/live" gives folder "rock"; an id without a slash, or a null id, gives
        // an empty folder.
        folder = id == null || id.indexOf('/') < 0 ? "" : id.substring(0, id.indexOf('/'));
        description = expander.description;
        imageUrl = expander.imageUrl;
        author = expander.author;
        link = expander.link;
        ownerClass = expander.ownerClass;
        source = expander.source;
        shuffleMode = expander.shuffleMode != null ? expander.shuffleMode : ShuffleMode.SEQUENTIAL;
        repeatMode = expander.repeatMode != null ? expander.repeatMode : RepeatMode.OFF;
        // Copies the expander's tracks, so tracks added to the expander after build() do not reach
        // this playlist.
        items = new ArrayList<>(expander.tracks);
        for (int i = 0; i < items.size(); i++) {
            shuffleOrder.add(i);
        }
        // Taken from the expander without a range check; an out-of-range index makes getItem()
        // return null.
        currentIndex = expander.currentIndex;
        position = expander.position;
        // Shuffling after the cursor is set lets a valid current track move to the front of the
        // order.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            shuffle();
        }
    }

    public static void resetRandom() {
        random = new Random();
    }

    /** Whether the track arrays hold an entry that expands into tracks. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesResId);
        String[] files = res.getStringArray(filesResId);
        // Only indexes present in both arrays are checked; a trailing type without a file is
        // ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (LIST_TYPE.equals(types[i].trim())) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    /** The first track in play order, or -1 when there is none. */
    public int firstIndex() {
        // Under SHUFFLE this is shuffleOrder's first entry, which after shuffle() is the current
        // track when one is set; otherwise it is index 0.
        return items.isEmpty() ? -1 : playIndexAt(0);
    }

    public boolean isCurrentIndex(int index) {
        // Guarding -1 keeps an unset cursor from matching a caller that passes -1 for a failed
        // lookup.
        return index != -1 && index == currentIndex;
    }

    public String urlAt(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    /** The current track. */
    public AudioItem urlAtCurrent() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matches by AudioItem.isSameTrack, unlike indexOf(String), which compares URLs
            // exactly and skips items without one.
            if (AudioItem.isSameTrack(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).url != null && items.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist: the same id, whatever its tracks. */
    public boolean isSameAs(Playlist other) {
        // A null id never matches, not even the same object.
        return other != null && id != null && id.equals(other.id);
    }

    /** The same playlist with the same tracks in the same list order. */
    public boolean isEqualTo(Playlist other) {
        if (!isSameAs(other) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.isSameTrack(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Equal, and played in the same order: shuffling one already shuffles the other. */
    public boolean matches(Playlist other) {
        // The identity check lets a playlist with a null id match itself, which isEqualTo would
        // refuse.
        return other == this || (isEqualTo(other) && shuffleOrder.equals(other.shuffleOrder));
    }

    /** A new random play order; the current track stays current and comes first. */
    public void shuffle() {
        // Example: order [2,0,1] with current 1 becomes [1,2,0]. remove gets an Integer, so it
        // drops that value rather than the element at that position.
        Collections.shuffle(shuffleOrder, random);
        if (isValidIndex(currentIndex)) {
            shuffleOrder.remove(Integer.valueOf(currentIndex));
            shuffleOrder.add(0, currentIndex);
        }
    }

    /**
     * Maps a position in play order to an index into items.
     */
    private int playIndexAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.get(position) : position;
    }

    private int playPosition() {
        // Inverse of playIndexAt; with no current track it gives -1 in both modes, so advancing
        // starts at position 0.
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.indexOf(currentIndex) : currentIndex;
    }

    /**
     * Moves to the next track in play order. A track that ended under ONE_TRACK plays again; past
     * the last track only ALL_TRACKS wraps. Returns false when there is no next track to play.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // The cursor stays put and true tells the caller to replay the track; a manual skip still
        // moves on under ONE_TRACK.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        // Example, SHUFFLE with order [2,0,1] and current index 0: the play position is 1, the
        // next is 2, so the cursor moves to index 1.
        int position = playPosition() + 1;
        if (position < items.size()) {
            currentIndex = playIndexAt(position);
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = playIndexAt(0);
            return true;
        }
        // At the end without ALL_TRACKS the cursor stays on the last track.
        return false;
    }

    /** Moves to the track before in play order; at the first track only ALL_TRACKS wraps. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // With no current track playPosition() is -1, so the position is -2 and the wrap or
        // first-track branch is taken.
        int position = playPosition() - 1;
        if (position >= 0) {
            currentIndex = playIndexAt(position);
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = playIndexAt(items.size() - 1);
            return true;
        }
        // Without wrapping, the cursor lands on the first track in play order, but false reports
        // that there was no earlier track.
        currentIndex = playIndexAt(0);
        return false;
    }

    /**
     * Builds a playlist from its fields and from the track arrays; an entry of the list type
     * becomes one track for each line of its file entry. It can be cancelled while it runs.
     */
    public static class PlaylistExpander {
        public String playlistId;
        public String title;
        public String description;
        public String imageUrl;
        public String author;
        public String link;
        public String ownerClass;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        /**
         * Null modes become SEQUENTIAL and OFF in the Playlist constructor.
         */
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public int currentIndex = -1;
        public int position;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Volatile so that a cancel() from another thread is seen by the addTracks loop. It reuses
         * PlaylistLoader.State, though only PENDING, RUNNING, DONE and CANCELLED are set here.
         */
        private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;

        /**
         * Takes a context but stores nothing; the fields are set directly afterwards.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String playlistId, String title) {
            this.playlistId = playlistId;
            this.title = title;
        }

        public PlaylistExpander withTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Once cancelled, later calls add nothing.
            if (state == PlaylistLoader.State.CANCELLED) {
                return this;
            }
            state = PlaylistLoader.State.RUNNING;
            // The state is checked before each entry, so a cancel stops the loop between entries
            // and keeps the tracks already added.
            for (int i = 0; i < files.length && state != PlaylistLoader.State.CANCELLED; i++) {
                // The files array drives the loop. A missing description becomes "", but titles
                // and types must be at least as long as files.
                String description = i < descriptions.length ? descriptions[i] : "";
                if (LIST_TYPE.equals(types[i].trim())) {
                    // Each line is "type|file|title".
                    for (String line : files[i].split("\n")) {
                        // The limit of 3 keeps any further '|' inside the title. Lines with fewer
                        // than three parts, blank lines included, are skipped.
                        String[] parts = line.trim().split("\\|", 3);
                        if (parts.length == 3) {
                            tracks.add(new AudioItem(parts[2], description, parts[1], AudioItem.TrackType.of(parts[0])));
                        }
                    }
                } else {
                    tracks.add(new AudioItem(titles[i], description, files[i], AudioItem.TrackType.of(types[i])));
                }
            }
            // A cancel during the loop leaves CANCELLED; only an uninterrupted run becomes DONE.
            if (state == PlaylistLoader.State.RUNNING) {
                state = PlaylistLoader.State.DONE;
            }
            return this;
        }

        public Playlist build() {
            return new Playlist(this);
        }

        public void cancel() {
            state = PlaylistLoader.State.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.State.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.State.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.State.CANCELLED;
        }
    }

    /**
     * Reads and writes a playlist file in the app's private files: JSON with the time it was
     * written, the playlist's fields and modes, its cursor and its tracks.
     */
    public static class PlaylistLoader {
        public enum State { PENDING, RUNNING, DONE, CANCELLED, STOPPED }

        /**
         * Public and volatile so another thread can set CANCELLED, which load() checks between
         * reads.
         */
        public volatile State state = State.PENDING;
        /** When the file was written, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isStopped() {
            return state == State.STOPPED;
        }

        /**
         * Reads the whole file into memory, then parses it and takes the timestamp; toPlaylist()
         * needs this to have finished without error, since it reads the parsed json.
         */
        public void load(Context context, String filename) throws IOException {
            if (state == State.CANCELLED) {
                return;
            }
            state = State.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                // A cancel stops the read between buffers, and the check below then returns
                // without parsing, leaving CANCELLED.
                for (int n; (n = in.read(buffer)) > 0 && state != State.CANCELLED; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            if (state == State.CANCELLED) {
                return;
            }
            try {
                json = new JSONObject(bytes.toString("UTF-8"));
                // A missing timestamp counts as an unreadable file, like bad JSON, and leaves the
                // loader STOPPED.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                state = State.STOPPED;
                throw new IOException("Not a playlist file: " + filename, e);
            }
            state = State.DONE;
        }

        public Playlist toPlaylist(Context context) throws IOException {
            try {
                // id, shuffleMode, repeatMode, tracks and each track's title, url and type are
                // required. The other fields default to null, or to "" for a track's description.
                PlaylistExpander expander = new PlaylistExpander(json.getString("id"), json.optString("title", null));
                expander.description = json.optString("description", null);
                expander.imageUrl = json.optString("imageUrl", null);
                expander.author = json.optString("author", null);
                expander.link = json.optString("link", null);
                expander.ownerClass = json.optString("ownerClass", null);
                // valueOf throws IllegalArgumentException for an unknown mode or type name, which
                // is rethrown as IOException below.
                expander.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                expander.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("title"), track.optString("description", ""),
                            track.getString("url"), AudioItem.TrackType.valueOf(track.getString("type")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    expander.tracks.add(item);
                }
                // The cursor is restored but the position is not; it stays 0.
                expander.currentIndex = json.optInt("currentIndex", -1);
                return expander.build();
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Not a playlist file", e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            // Unlike load(), save() ignores an earlier cancel and sets RUNNING regardless.
            state = State.RUNNING;
            try {
                JSONObject out = new JSONObject();
                // The write time becomes the timestamp that load() requires.
                out.put("timestamp", System.currentTimeMillis());
                out.put("id", playlist.id);
                out.putOpt("title", playlist.title);
                out.putOpt("description", playlist.description);
                out.putOpt("imageUrl", playlist.imageUrl);
                out.putOpt("author", playlist.author);
                out.putOpt("link", playlist.link);
                out.putOpt("ownerClass", playlist.ownerClass);
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                // type stores the track's metadataSource name, which toPlaylist() reads back with
                // AudioItem.TrackType.valueOf.
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("title", item.title).putOpt("description", item.description)
                            .put("url", item.url).put("type", item.metadataSource.name()).putOpt("artist", item.artist)
                            .putOpt("album", item.album).putOpt("year", item.year));
                }
                out.put("tracks", tracks);
                // MODE_PRIVATE replaces any earlier file of the same name.
                try (OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
                }
            } catch (JSONException e) {
                // JSON errors are wrapped so that callers handle a single exception type.
                throw new IOException(e);
            }
            state = State.DONE;
        }
    }
}
