/*
 * Robolectric tests that build an AspectRatioImageView from attributes, give it a 600 x 400
 * drawable and check the size it measures to. fit selects which sides follow the given specs, and
 * the image's 3:2 ratio decides the rest.
 */
package net.mivorio.dev341420.app419979;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private static final int AT_MOST = MeasureSpec.AT_MOST;
    private static final int EXACTLY = MeasureSpec.EXACTLY;

    /** A view showing a 600 x 400 image, measured with the given specs: its width x height. */
    private static String measure(AspectRatioImageView view, int widthMode, int width, int heightMode, int height) {
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(600);
        image.setIntrinsicHeight(400);
        view.setImageDrawable(image);
        view.measure(MeasureSpec.makeMeasureSpec(width, widthMode), MeasureSpec.makeMeasureSpec(height, heightMode));
        // The size comes back as one string, so a failing assert shows both numbers at once.
        return view.getMeasuredWidth() + " x " + view.getMeasuredHeight();
    }

    private static AspectRatioImageView view(AttributeSetBuilder attrs) {
        return new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
    }

    private static AttributeSetBuilder fit(String fit) {
        return Robolectric.buildAttributeSet().addAttribute(R.attr.fit, fit);
    }

    @Test
    public void fitsWidthHeightOrBoth() {
        // Width fixed at 300, so the height is 300 x 400 / 600 = 200.
        assertEquals("300 x 200", measure(view(fit("width")), EXACTLY, 300, AT_MOST, 1000));
        // Height fixed at 200, so the width is 200 x 600 / 400 = 300.
        assertEquals("300 x 200", measure(view(fit("height")), AT_MOST, 1000, EXACTLY, 200));
        // Both fixed at 300: the smaller scale wins, 300 / 600 = 0.5 against 300 / 400 = 0.75,
        // giving 300 x 200.
        assertEquals("300 x 200", measure(view(fit("width|height")), EXACTLY, 300, EXACTLY, 300));
        // Up to 1000 x 60: the scale 60 / 400 = 0.15 is smaller than 1000 / 600, giving 90 x 60.
        assertEquals("90 x 60", measure(view(fit("width|height")), AT_MOST, 1000, AT_MOST, 60));
    }

    @Test
    public void referenceAncestorLimitsTheSpace() {
        FrameLayout reference = new FrameLayout(RuntimeEnvironment.getApplication());
        reference.setId(R.id.list);
        reference.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        FrameLayout inner = new FrameLayout(RuntimeEnvironment.getApplication());
        // The view goes into inner, so the reference is its grandparent and the lookup has to
        // reach past the direct parent.
        reference.addView(inner);
        AspectRatioImageView view = view(fit("width|height")
                .addAttribute(R.attr.referenceViewId, "@id/list")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "0.25"));
        // Ratios 0.5 and 0.25 of the 400 x 400 reference give a 200 x 100 limit; 100 / 400 is
        // smaller than 200 / 600.
        inner.addView(view);
        // At most 200 x 100 of the reference's 400 x 400: the image scales by a quarter.
        assertEquals("150 x 100", measure(view, AT_MOST, 1000, AT_MOST, 1000));
    }
}
