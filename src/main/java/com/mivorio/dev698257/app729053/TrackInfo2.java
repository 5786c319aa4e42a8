package com.mivorio.dev698257.app729053;

/**
 * A live stream's status, as its Shoutcast server reports it.
 */
public final class TrackInfo2 {
    private static final TrackInfo2 NONE = new TrackInfo2(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** 1 while the stream is on the air, 0 when it is not. */
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String name;

    /**
     * Arguments follow the order of the server's comma-separated status line:
     * "12,1,40,100,30,128,Evening News" gives 12 current, online 1, peak 40, max 100, unique 30,
     * bitrate 128.
     */
    public TrackInfo2(int currentListeners, int online, int peakListeners, int maxListeners, int uniqueListeners,
            int bitrate, String name) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.name = name;
    }

    /** No status: a lookup that failed. Compared by identity. */
    public static TrackInfo2 none() {
        return NONE;
    }

    /** The title of the song on the air. */
    public String getName() {
        return name;
    }
}
