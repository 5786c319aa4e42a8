/*
 * An immutable record of six tag strings, made only through its Builder. The builder starts every
 * tag as "" and turns null into "", so no field of a built TrackInfo is ever null.
 */
package com.mivorio.dev698257.app729053;

/**
 * A track's tags, as read from its file.
 */
public final class TrackInfo {
    /**
     * Built from a fresh Builder, so all six fields are "". Each call to empty() returns this one
     * object.
     */
    private static final TrackInfo EMPTY = new Builder().build();

    public final String title;
    public final String artist;
    public final String album;
    public final String year;
    public final String duration;
    public final String genre;

    /**
     * Copies the builder's values when it is built, so later setter calls on the same builder
     * leave this object unchanged.
     */
    private TrackInfo(Builder builder) {
        title = builder.title;
        artist = builder.artist;
        album = builder.album;
        year = builder.year;
        duration = builder.duration;
        genre = builder.genre;
    }

    /** No tags: what a track that cannot be read gives. */
    public static TrackInfo empty() {
        return EMPTY;
    }

    public static final class Builder {
        private String title = "", artist = "", album = "", year = "", duration = "", genre = "";

        /**
         * Each setter passes its value through here, so a null tag is stored as "".
         */
        private static String orEmpty(String value) {
            return value != null ? value : "";
        }

        public Builder title(String title) {
            this.title = orEmpty(title);
            return this;
        }

        public Builder artist(String artist) {
            this.artist = orEmpty(artist);
            return this;
        }

        public Builder album(String album) {
            this.album = orEmpty(album);
            return this;
        }

        public Builder year(String year) {
            this.year = orEmpty(year);
            return this;
        }

        public Builder duration(String duration) {
            this.duration = orEmpty(duration);
            return this;
        }

        public Builder genre(String genre) {
            this.genre = orEmpty(genre);
            return this;
        }

        /**
         * Each call makes a new TrackInfo, so the builder can be changed and built again without
         * touching ones already built.
         */
        public TrackInfo build() {
            return new TrackInfo(this);
        }
    }
}
