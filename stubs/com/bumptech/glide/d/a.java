/*
 * Stand-in for Glide's module interface under the obfuscated name the app uses; not Glide itself.
 * Only the member that GlideConfiguration implements is here.
 */
package com.bumptech.glide.d;

import com.bumptech.glide.GlideBuilder;

/**
 * Glide's module interface also takes a Context; this one doesn't.
 */
public interface a {
    void a(GlideBuilder builder);
}
