package com.mivorio.dev698257.app729053;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // Decodes images with full 32-bit colour instead of a lower-quality format.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
