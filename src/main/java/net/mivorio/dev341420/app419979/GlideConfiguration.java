/*
 * Glide module that changes only the decode format, asking for ARGB_8888 bitmaps.
 */
package net.mivorio.dev341420.app419979;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // ARGB_8888 keeps an alpha channel and 8 bits per channel, at four bytes per pixel.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /** Registers nothing: the default loaders serve the app. */
    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
