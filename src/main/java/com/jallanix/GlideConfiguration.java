package com.jallanix;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

/**
 * Provides Glide configuration.
 */
public class GlideConfiguration implements a {
    /**
     * Only one builder setting is changed here.
     */
    @Override
    public final void a(f_2 builder) {
        // Decode images in full ARGB_8888 quality.
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
