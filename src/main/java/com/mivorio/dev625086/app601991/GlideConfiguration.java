package com.mivorio.dev625086.app601991;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Sets only the decode format; other builder settings are left as they are.
 */
public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
	// Applying options can enable changing the picture format and other parameters.
	@Override
	public final void a(f_2 builder) {
		// Decode pictures as ARGB_8888 (4 bytes per pixel, better quality, but more memory).
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
