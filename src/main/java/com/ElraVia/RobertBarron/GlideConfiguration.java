/*
 * Glide module that makes decoded bitmaps prefer ARGB_8888 and registers no extra components.
 */
package com.ElraVia.RobertBarron;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

/**
 * Glide configuration class.
 */
public class GlideConfiguration implements GlideModule {

	@Override
    public final void applyOptions(Context context, GlideBuilder builder) {
		// ARGB_8888 keeps full colour and alpha at four bytes per pixel.
		builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

	@Override
	public final void registerComponents(Context context, Glide glide) {
	}
}
