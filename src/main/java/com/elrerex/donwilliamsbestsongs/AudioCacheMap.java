/*
 * Keeps cache entries in a LinkedHashMap in access order, so every get or put moves an entry to
 * the end and the first entries are the least recently used. Each setter creates a missing entry
 * under the lock, then calls trim with its own key so the entry just touched is never the one
 * dropped. trim takes the lock only to pick and remove one entry, then deletes that entry's file
 * and tells deleteListener outside the lock. write and read carry the entries in their current
 * order, so a saved map loads back in the same order.
 */
package com.elrerex.donwilliamsbestsongs;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cached songs by key (their URL), least recently used first. Past its size, the least recently
 * used unpinned entry is dropped and its file deleted. Saved and loaded as one line an entry:
 * key, file name, size, state and pinned flag, separated by tabs.
 */
public class AudioCacheMap {

    interface DeleteCallback {
        void onFileDeleted(String key, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private final int size;
    /**
     * Access order: items.get in getCacheItem and hasFile counts as a use, while containsKey does
     * not.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Told of state changes only when the state really changes, and called outside the lock.
     */
    volatile StatusListener statusListener;
    volatile DeleteCallback deleteListener;

    AudioCacheMap(int size, DeleteCallback deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    synchronized boolean hasFile(String key) {
        CacheItem item = items.get(key);
        return item != null && item.fileName != null && item.fileName.length() > 0;
    }

    synchronized CacheItem getCacheItem(String key) {
        CacheItem item = items.get(key);
        // A missing key gets CacheItem.empty() rather than null, so callers can read its fields
        // directly.
        return item != null ? item : CacheItem.empty();
    }

    synchronized String getFileName(String key) {
        return getCacheItem(key).fileName;
    }

    void setFileName(String key, String fileName) {
        synchronized (this) {
            item(key).fileName = fileName;
        }
        trim(key);
    }

    /**
     * Empty when the entry has no file.
     */
    String getCachePath(String key) {
        String fileName = getFileName(key);
        return fileName == null ? "" : new File(getCacheDirectory(), fileName).getAbsolutePath();
    }

    /**
     * The app's own music folder on external storage, which it may write without a permission.
     */
    String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/"
                + AudioCacheMap.class.getPackage().getName() + "/files/" + Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    /**
     * A file name from the key's last path segment that no other entry uses.
     */
    synchronized String generateFileName(String key) {
        String name = key.replaceFirst("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1);
        if (name.length() == 0) {
            name = "audio";
        }
        // dot marks where the extension starts; a leading dot, as in ".mp3", is not an extension,
        // so the number goes at the end.
        int dot = name.lastIndexOf('.') > 0 ? name.lastIndexOf('.') : name.length();
        String candidate = name;
        // If another key uses "song.mp3", tries "song-1.mp3", "song-2.mp3" and so on; the key's
        // own current name doesn't count as taken.
        for (int n = 1; isFileNameTaken(candidate, key); n++) {
            candidate = name.substring(0, dot) + "-" + n + name.substring(dot);
        }
        return candidate;
    }

    private boolean isFileNameTaken(String fileName, String key) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(key) && fileName.equals(entry.getValue().fileName)) {
                return true;
            }
        }
        return false;
    }

    void setState(String key, CacheItem.State state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = item(key);
            // changed is decided under the lock, so the listener fires once per real change.
            changed = item.state != state;
            item.state = state;
        }
        if (changed && statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
        trim(key);
    }

    void setPinned(String key, boolean pinned) {
        synchronized (this) {
            item(key).pinned = pinned;
        }
        trim(key);
    }

    void setSize(String key, int size) {
        synchronized (this) {
            item(key).size = size;
        }
        trim(key);
    }

    void setSizeAndState(String key, int size, CacheItem.State state) {
        setSize(key, size);
        setState(key, state);
    }

    /**
     * Other's entries replace this map's.
     */
    void merge(AudioCacheMap other) {
        // Locks this map, then other; entries from other replace the same keys here and move to
        // the most recent end.
        synchronized (this) {
            synchronized (other) {
                items.putAll(other.items);
            }
        }
        // With no kept key, trim may drop merged entries as well.
        trim(null);
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Drops least recently used unpinned entries other than keep until the map fits its size.
     */
    private void trim(String keep) {
        while (true) {
            String key = null;
            String path = null;
            synchronized (this) {
                // Each pass removes at most one entry; the loop ends once the map fits or every
                // remaining entry is pinned or kept.
                if (items.size() <= size) {
                    return;
                }
                for (Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<String, CacheItem> entry = it.next();
                    if (!entry.getValue().pinned && !entry.getKey().equals(keep)) {
                        key = entry.getKey();
                        if (entry.getValue().fileName != null) {
                            // The path is built under the lock while the file name is at hand; the
                            // file itself is deleted after the lock is released.
                            path = new File(getCacheDirectory(), entry.getValue().fileName).getAbsolutePath();
                        }
                        it.remove();
                        break;
                    }
                }
            }
            if (key == null) {
                return;
            }
            if (path != null) {
                File file = new File(path);
                // A file already gone counts as a successful delete.
                boolean success = !file.exists() || file.delete();
                if (deleteListener != null) {
                    deleteListener.onFileDeleted(key, path, success);
                }
            }
        }
    }

    synchronized void write(OutputStream out) throws IOException {
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // Example line: the key, "song.mp3", 1024, the state name and "false", separated by
            // tabs; a null file name is written as an empty field.
            writer.write(entry.getKey() + "\t" + (item.fileName == null ? "" : item.fileName) + "\t" + item.size
                    + "\t" + item.state.name() + "\t" + item.pinned + "\n");
        }
        writer.flush();
    }

    /**
     * Adds the entries written by write; throws IOException for content that is not a cache map.
     */
    void read(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            // The -1 limit keeps trailing empty fields, so an empty file name still leaves five
            // fields.
            String[] fields = line.split("\t", -1);
            try {
                CacheItem item = new CacheItem();
                // An empty field restores a null file name, matching write.
                item.fileName = fields[1].length() > 0 ? fields[1] : null;
                item.size = Integer.parseInt(fields[2]);
                item.state = CacheItem.State.valueOf(fields[3]);
                // Any text other than "true" reads as false; a missing field or a bad size or
                // state ends the read with IOException, leaving earlier lines in the map.
                item.pinned = Boolean.parseBoolean(fields[4]);
                synchronized (this) {
                    items.put(fields[0], item);
                }
            } catch (RuntimeException e) {
                throw new IOException("Not an audio cache line: " + line, e);
            }
        }
        trim(null);
    }
}
