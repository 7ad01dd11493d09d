package com.elrerex.donwilliamsbestsongs;

/**
 * Opens dialog 2 for the item with only its title and url, and all other info fields empty.
 */
final class Audio556345$18 implements Runnable {

    final Audio556345 audio;
    final AudioItem item;

    Audio556345$18(final Audio556345 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.cancelGetInfo();
        audio.stopWait();
        audio.itemTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoExtra = "";
        audio.itemUrl = item.url;
        audio.displayInfo();
        audio.showingInfo = true;
        audio.showDialog(2);
    }
}
