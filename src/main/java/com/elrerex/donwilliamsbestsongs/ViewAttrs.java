package com.elrerex.donwilliamsbestsongs;

/**
 * Attribute sets read by the app's custom views.
 */
final class ViewAttrs {

    static final class Styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
