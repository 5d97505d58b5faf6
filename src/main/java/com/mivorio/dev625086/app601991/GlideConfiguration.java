package com.mivorio.dev625086.app601991;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * Sets only the decode format; other builder settings are left as they are.
 */
public class GlideConfiguration implements GlideModule {
	// Applying options can enable changing the picture format and other parameters.
	@Override
	public final void applyOptions(Context context, GlideBuilder builder) {
		// Decode pictures as ARGB_8888 (4 bytes per pixel, better quality, but more memory).
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

	@Override
	public void registerComponents(Context context, Glide glide) {
	}
}
