package com.mivorio.dev886230.app1016270;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

    @Override
    public final void a(GlideBuilder builder) {
        // PREFER_ARGB_8888 favours full 32-bit colour over smaller pixel formats.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
