/*
 * Runs on an AsyncTask worker. A URL whose path ends in .pls or .m3u is fetched and read line by
 * line, and every other URL is its own single track. Each track found is published with its
 * running count, and errors with a negative code and a message. onProgressUpdate and onPostExecute
 * forward these to the LoadListener on the main thread, and the track list may be empty after an
 * error.
 */
package com.elrerex.donwilliamsbestsongs;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Finds the track URLs of an item off the main thread: the entries of an .m3u or .pls playlist,
 * or the item's own URL. Status reports and the result reach the listener on the main thread.
 */
final class AudioLoader extends AsyncTask<AudioItem, Object, PlaylistResult> {

    interface LoadListener {
        void onLoaded(PlaylistResult result);
        /**
         * trackNumber is 1, 2, … for each track found, -1 when the playlist can't be fetched and
         * -3 when it has no entries; url is then the error message.
         */
        void onStatus(String url, int trackNumber);
    }

    private final Context context;
    private final LoadListener listener;

    AudioLoader(Context context, LoadListener listener) {
        // The application context is kept, so a running task doesn't hold the activity.
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    @Override
    protected PlaylistResult doInBackground(AudioItem... items) {
        final PlaylistResult result = new PlaylistResult();
        final String url = items[0].url;
        final String path = url.replaceFirst("[?#].*$", "").toLowerCase();
        final boolean pls = path.endsWith(".pls");
        if (!pls && !path.endsWith(".m3u")) {
            // A plain audio URL is returned without any status calls.
            result.tracks.add(url);
            return result;
        }
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new URL(url).openStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (pls) {
                    // In .pls files only FileN= lines count, so "File2=song.mp3" gives "song.mp3";
                    // title and length lines become empty and are skipped.
                    line = line.matches("(?i)file\\d+=.*") ? line.substring(line.indexOf('=') + 1) : "";
                }
                // In .m3u files, lines starting with # are skipped.
                if (line.length() > 0 && !line.startsWith("#")) {
                    final String track = new URL(new URL(url), line).toString();
                    result.tracks.add(track);
                    publishProgress(track, result.tracks.size());
                }
            }
            if (result.tracks.isEmpty()) {
                publishProgress(context.getString(R.string.no_tracks_in, url), -3);
            }
        } catch (IOException e) {
            e.printStackTrace();
            publishProgress(context.getString(R.string.unable_to_load, url), -1);
        }
        return result;
    }

    @Override
    protected void onProgressUpdate(Object... status) {
        // status holds the track or message and its code, boxed by publishProgress.
        listener.onStatus((String) status[0], (Integer) status[1]);
    }

    @Override
    protected void onPostExecute(PlaylistResult result) {
        listener.onLoaded(result);
    }
}
