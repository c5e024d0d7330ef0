package com.ElraVia.RobertBarron;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

/**
 * Glide configuration class.
 */
public class GlideConfiguration implements GlideModule {

	@Override
    public final void applyOptions(GlideBuilder builder) {
		// Prefers full 32-bit ARGB_8888 bitmaps, trading memory for colour quality.
		builder.decodeFormat = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
