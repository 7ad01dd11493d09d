/*
 * Stand-in for Glide's builder, with only the obfuscated decode format field the app sets; not
 * Glide itself.
 */
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

/**
 * This builder has no setters or build step, unlike Glide's GlideBuilder.
 */
public final class GlideBuilder {
    public DecodeFormat g;
}
