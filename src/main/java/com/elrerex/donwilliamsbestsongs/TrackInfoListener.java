/*
 * A single-method callback taking a TrackInfo, so a lambda can implement it.
 */
package com.elrerex.donwilliamsbestsongs;

interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
