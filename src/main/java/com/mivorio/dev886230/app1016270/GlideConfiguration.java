/*
 * Glide module that sets Glide's decoding to prefer the 32-bit ARGB_8888 bitmap format;
 * registerComponents is left empty, so it adds no loaders or decoders.
 */
package com.mivorio.dev886230.app1016270;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public final void registerComponents(Context context, Glide glide) {
    }
}
