/*
 * The list starts empty and is filled in place; the field itself never changes.
 */
package com.elrerex.donwilliamsbestsongs;

import java.util.ArrayList;
import java.util.List;

/**
 * The track URLs an AudioLoader found for one item.
 */
final class PlaylistResult {
    final List<String> tracks = new ArrayList<>();
}
