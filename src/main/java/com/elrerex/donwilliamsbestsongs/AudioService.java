/*
 * Holds the one playlist the app works from in a static field. Either call replaces it, and
 * volatile makes the latest assignment visible to any thread that reads it.
 */
package com.elrerex.donwilliamsbestsongs;

/**
 * Keeps the playlist the app works from, as the playlist manager hands it on. The app plays no
 * audio itself, so there is no player here.
 */
final class AudioService {
    static volatile Playlist playlist;

    static void playlistLoaded(Playlist pl) {
        playlist = pl;
    }

    static void playlistExpanded(Playlist pl) {
        playlist = pl;
    }
}
