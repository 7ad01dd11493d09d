package com.elrerex.donwilliamsbestsongs;

/**
 * Listener for responses to requests for audio track info.
 */
final class Audio556345$17 implements TrackInfoListener {

    final Audio556345 audio;
    final AudioItem item;

    Audio556345$17(final Audio556345 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        // Closes dialog 3 and stops the info request before dialog 2 shows the result.
        audio.removeDialog(3);
        audio.cancelGetInfo();
        audio.itemTitle = item.title;
        // A null info still opens the dialog, with empty artist, album and genre.
        if (info != null) {
            audio.infoArtist = info.artist;
            audio.infoAlbum = info.album;
            audio.infoGenre = info.genre;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }
        audio.infoExtra = "";
        audio.itemUrl = item.url;
        audio.displayInfo();
        audio.showingInfo = true;
        audio.stopWait();
        audio.showDialog(2);
    }
}
