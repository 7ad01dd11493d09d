/*
 * Stand-in for Glide's decode format, with only the value the app uses; not Glide itself.
 */
package com.bumptech.glide.load;

/**
 * Glide's DecodeFormat also has PREFER_RGB_565.
 */
public enum DecodeFormat {
    PREFER_ARGB_8888
}
