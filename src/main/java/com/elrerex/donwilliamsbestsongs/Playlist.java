/*
 * Holds the item list and play state, and has two ways to fill one: PlaylistFileStore reads or
 * writes a private UTF-8 text file, and PlaylistExpander builds one from parallel arrays. Each
 * tracks progress in a volatile state. When loading or expanding sees CANCELLED, it stops between
 * items and leaves that state in place of DONE. The constructor taking a store copies the store's
 * playlist, so the store is loaded first.
 */
package com.elrerex.donwilliamsbestsongs;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of songs with its play state.
 */
public class Playlist {
    String id;
    String name;
    /**
     * The list is final and filled in place; copies made by the constructors share the AudioItem
     * objects but not the list.
     */
    final List<AudioItem> items = new ArrayList<>();
    int currentItem;
    int shuffleMode;
    int repeatMode;
    long currentPosition;

    private Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Takes every field from store.playlist into a new list, so later additions to the store's
     * list don't show here.
     */
    Playlist(final PlaylistFileStore store, final Context context) {
        this(store.playlist.id, store.playlist.name);
        items.addAll(store.playlist.items);
        currentItem = store.playlist.currentItem;
        shuffleMode = store.playlist.shuffleMode;
        repeatMode = store.playlist.repeatMode;
        currentPosition = store.playlist.currentPosition;
    }

    /**
     * Reads and writes a playlist as a private text file: a header line, the save time, id, name
     * and play state, then one line an item with its url, title, description and track type
     * separated by tabs.
     */
    static class PlaylistFileStore {
        enum FileStoreState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        private static final String HEADER = "playlist 1";

        volatile FileStoreState state = FileStoreState.PENDING;
        long timestamp;
        final Playlist playlist;

        PlaylistFileStore() {
            this(new Playlist("", ""));
        }

        PlaylistFileStore(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == FileStoreState.CANCELLED;
        }

        /**
         * Returns at once if already cancelled. An IOException from opening or reading the file
         * reaches the caller; only malformed content ends in FAILED. Items are appended to the
         * list rather than replacing it.
         */
        void load(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = FileStoreState.RUNNING;
            final List<String> lines = new ArrayList<>();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    lines.add(line);
                }
            }
            try {
                // The five header lines are the minimum; a playlist with no items is just those
                // five.
                if (lines.size() < 5 || !HEADER.equals(lines.get(0))) {
                    throw new IllegalArgumentException("not a playlist");
                }
                timestamp = Long.parseLong(lines.get(1));
                playlist.id = lines.get(2);
                playlist.name = lines.get(3);
                // This is a plain split, so all four play-state numbers must be present; otherwise
                // the index error lands in the catch below as FAILED.
                final String[] play = lines.get(4).split("\t");
                playlist.currentItem = Integer.parseInt(play[0]);
                playlist.shuffleMode = Integer.parseInt(play[1]);
                playlist.repeatMode = Integer.parseInt(play[2]);
                playlist.currentPosition = Long.parseLong(play[3]);
                for (int i = 5; i < lines.size() && !isCancelled(); i++) {
                    // Limit -1 keeps trailing empty fields, so an item with a blank description
                    // and track type still yields four fields; fewer tabs raise an index error
                    // that marks the load FAILED.
                    final String[] f = lines.get(i).split("\t", -1);
                    playlist.items.add(new AudioItem(f[0], f[1], f[2], f[3]));
                }
            } catch (RuntimeException e) {
                state = FileStoreState.FAILED;
                return;
            }
            if (!isCancelled()) {
                state = FileStoreState.DONE;
            }
        }

        void save(Context context, String filename) throws IOException {
            state = FileStoreState.RUNNING;
            // Stamped before writing, so it is set even when the write fails.
            timestamp = System.currentTimeMillis();
            try (Writer out = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
                // Writes the same five header lines that load expects; a two-item playlist gives
                // seven lines.
                out.write(HEADER + "\n" + timestamp + "\n" + playlist.id + "\n" + playlist.name + "\n"
                        + playlist.currentItem + "\t" + playlist.shuffleMode + "\t" + playlist.repeatMode + "\t"
                        + playlist.currentPosition + "\n");
                for (AudioItem item : playlist.items) {
                    out.write(item.url + "\t" + item.title + "\t" + item.description + "\t" + item.trackType + "\n");
                }
            } catch (IOException e) {
                // FAILED is recorded and the exception still reaches the caller.
                state = FileStoreState.FAILED;
                throw e;
            }
            state = FileStoreState.DONE;
        }
    }

    /**
     * Builds a playlist from the app's resource arrays, carrying over the play state it is given.
     */
    static class PlaylistExpander {
        enum ExpanderState { PENDING, RUNNING, DONE, CANCELLED }

        volatile ExpanderState state = ExpanderState.PENDING;
        int currentItem;
        int shuffleMode;
        int repeatMode;
        long currentPosition;
        private final Playlist playlist;

        PlaylistExpander(String id, String name) {
            playlist = new Playlist(id, name);
        }

        void cancel() {
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * The four arrays are read in step, so each of the others needs at least srcs.length
         * entries or an index error is thrown. Calling again appends more items.
         */
        PlaylistExpander addItems(String[] srcs, String[] titles, String[] descriptions, String[] trackTypes) {
            if (!isCancelled()) {
                state = ExpanderState.RUNNING;
            }
            for (int i = 0; i < srcs.length && !isCancelled(); i++) {
                playlist.items.add(new AudioItem(srcs[i], titles[i], descriptions[i], trackTypes[i]));
            }
            if (!isCancelled()) {
                state = ExpanderState.DONE;
            }
            return this;
        }

        /**
         * Returns a fresh Playlist each call with a copy of the item list. The play state comes
         * from this expander's own fields, which the caller sets, not from the inner playlist.
         */
        Playlist toPlaylist() {
            Playlist pl = new Playlist(playlist.id, playlist.name);
            pl.items.addAll(playlist.items);
            pl.currentItem = currentItem;
            pl.shuffleMode = shuffleMode;
            pl.repeatMode = repeatMode;
            pl.currentPosition = currentPosition;
            return pl;
        }
    }
}
