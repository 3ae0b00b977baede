/*
 * Checks that the Glide instance for the app pre-fills its bitmap pool in ARGB_8888. It sizes a
 * square bitmap from Glide's memory cache size, asks for a pre-fill, idles the main looper so the
 * posted pre-fill runs, and then asks the pool for that size and config.
 */
package net.mivorio.dev341420.app419979;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.cache.MemorySizeCalculator;
import com.bumptech.glide.load.engine.prefill.PreFillType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    @Test
    public void glideFromTheManifestModuleMakesFullColourBitmaps() {
        Context context = RuntimeEnvironment.getApplication();
        // Pre-filled in ARGB_8888 this bitmap is too big for the memory cache and lands in the
        // pool; in RGB_565, Glide's own default, it would be half the size and none would.
        int side = (int) Math.sqrt(new MemorySizeCalculator(context).getMemoryCacheSize() * 1.5 / 4);
        Glide glide = Glide.get(context);
        glide.preFillBitmapPool(new PreFillType.Builder(side));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(glide.getBitmapPool().get(side, side, Bitmap.Config.ARGB_8888));
    }
}
