package com.elrerex.donwilliamsbestsongs;

/**
 * Callback for deleting a cache file that has been merged into the live map; its outcome is not
 * acted on.
 */
final class PendingDeleteCallback implements FileDeleteTask.FileDeleteCallback {
    final AudioCacheService service;
    final String path;

    PendingDeleteCallback(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }

    @Override
    public final void onDeleted(boolean success) {
        // Nothing to do once the merged cache file has been removed.
    }
}
