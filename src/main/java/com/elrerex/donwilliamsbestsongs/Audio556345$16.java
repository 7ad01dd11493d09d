package com.elrerex.donwilliamsbestsongs;

/**
 * Passes load results for one item to the activity.
 */
final class Audio556345$16 implements AudioLoader.LoadListener {

    final Audio556345 audio;
    final AudioItem item;

    Audio556345$16(final Audio556345 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(final PlaylistResult result) {
        audio.handleLoadResult(item, result);
    }

    @Override
    public final void onStatus(final String url, final int trackNumber) {
        // Only status codes -3 and -1 store the url as the error message. Other codes are ignored.
        if (trackNumber == -3 || trackNumber == -1) {
            audio.errorMessage = url;
        }
    }
}
