/*
 * Hands Glide's builder, through method a, the decode format PREFER_ARGB_8888 by assigning it to
 * the builder's g field.
 */
package com.elrerex.donwilliamsbestsongs;

import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements com.bumptech.glide.d.a {
    @Override
    public final void a(GlideBuilder builder) {
        // decode images in full ARGB_8888 colour
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
