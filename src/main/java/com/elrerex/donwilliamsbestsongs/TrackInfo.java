/*
 * Reads the three tags through MediaMetadataRetriever, turns missing ones into empty strings, and
 * releases the retriever on every path.
 */
package com.elrerex.donwilliamsbestsongs;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Artist, album and genre tags of a track.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String genre;

    private TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }

    /**
     * Reads the tags of the source at url; null when it has none of them. Throws a
     * RuntimeException when the source can't be read.
     */
    static TrackInfo read(String url) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Uses the overload that takes a header map; an empty map adds no request headers.
            retriever.setDataSource(url, new HashMap<String, String>());
            final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            final String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            final String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            // A null value means that tag is absent, and only when all three are absent is the
            // result null. Artist "Ann" alone gives ("Ann", "", "").
            if (artist == null && album == null && genre == null) {
                return null;
            }
            return new TrackInfo(artist == null ? "" : artist, album == null ? "" : album, genre == null ? "" : genre);
        } finally {
            // A release failure is only printed, so it never hides the result or an exception from
            // setDataSource.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
