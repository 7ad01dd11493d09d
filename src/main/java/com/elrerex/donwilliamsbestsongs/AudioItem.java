/*
 * Holds one playlist entry's URL, title, description and track type as fixed values; AudioLoader
 * and the song list read url and title.
 */
package com.elrerex.donwilliamsbestsongs;

/**
 * One song of a playlist.
 */
final class AudioItem {
    final String url;
    final String title;
    final String description;
    final String trackType;

    AudioItem(String url, String title, String description, String trackType) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
