/*
 * A Glide module that only sets the preferred decode format to ARGB_8888 and registers no
 * components of its own.
 */
package com.jallanix;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * Provides Glide configuration.
 */
public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Decode images in full ARGB_8888 quality.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so this module adds no loaders or decoders to Glide.
     */
    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
