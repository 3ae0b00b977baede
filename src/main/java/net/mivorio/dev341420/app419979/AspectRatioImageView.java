package net.mivorio.dev341420.app419979;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * AspectRatioImageView is a wrapper for Android's ImageView that handles aspect ratios.
 *
 * Features:
 *
 * <ul>
 *     <li>
 *         The ImageView&rsquo;s width and/or height can be made to follow the image&rsquo;s
 *         intrinsic aspect ratio within the available space:
 *
 *         <ul>
 *             <li>fit width &mdash;
 *                 The height is computed from the available width and the image&rsquo;s
 *                 aspect ratio.
 *             </li>
 *             <li>fit height &mdash;
 *                 The width is computed from the available height and the image&rsquo;s
 *                 aspect ratio.
 *             </li>
 *             <li>fit width and height &mdash;
 *                 The image is scaled to fit within the available space. In this case, the
 *                 resulting ImageView may occupy less than the full width or height of that
 *                 space.
 *             </li>
 *         </ul>
 *     </li>
 *     <li>
 *         The available space can be limited by an ancestor view (see
 *         {@link #referenceViewId}) whose size is multiplied by {@link #widthRatio} and
 *         {@link #heightRatio}.
 *
 *         <i>Important</i>: If both ratios are 1, or if the reference view id is -1 (not set),
 *         then the available space will not be adjusted.
 *     </li>
 * </ul>
 *
 */
public class AspectRatioImageView extends ImageView {
    /**
     * fitWidth - If true, the ImageView's height is computed from the available width and
     * the image's aspect ratio. If fitHeight is also true, the image is scaled to fit the
     * available space.
     */
    private final boolean fitWidth;

    /**
     * fitHeight - If true, the ImageView's width is computed from the available height and
     * the image's aspect ratio. If fitWidth is also true, the image is scaled to fit the
     * available space.
     */
    private final boolean fitHeight;

    /**
     * referenceViewId - the resource ID of an ancestor view whose size limits the available
     * space, or -1 if not set.
     */
    private final int referenceViewId;

    /**
     * widthRatio - the reference view's width is multiplied by this value to limit the
     * available width.
     *
     * @see #referenceViewId
     */
    private final double widthRatio;

    /**
     * heightRatio - the reference view's height is multiplied by this value to limit the
     * available height.
     *
     * @see #referenceViewId
     */
    private final double heightRatio;

    /**
     * Delegates with no default style attribute, so only the XML attributes and theme apply.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Read by index: 0 holds the fit flags, 1 the height ratio, 2 the reference id and 3 the
        // width ratio. These must stay in step with the order of
        // R.styleable.AspectRatioImageView, which aapt sorts by attribute name.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);
        final int fitFlag = 1;
        // Bit 1 turns on fit width and bit 2 turns on fit height. A flag value of 3 sets both, so
        // the image is scaled to fit inside the available space.
        this.fitWidth = ((a.getInt(0, 0) & fitFlag) == fitFlag);
        this.fitHeight = ((a.getInt(0, 0) & (fitFlag << 1)) == (fitFlag << 1));
        this.referenceViewId = a.getResourceId(2, -1);
        this.widthRatio = a.getFloat(3, 1f);
        this.heightRatio = a.getFloat(1, 1f);
        // All values are copied into fields before recycling, because the TypedArray must not be
        // read after this.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Compute the padded bounds of the available width/height.
        final int paddingX = getPaddingLeft() + getPaddingRight();
        final int paddingY = getPaddingTop() + getPaddingBottom();
        // The available size excludes padding. It goes negative when the padding is larger than
        // the spec size.
        double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingX;
        double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingY;

        // the available space can be limited by a reference ancestor view's size
        if (referenceViewId != -1 && (widthRatio != 1 || heightRatio != 1) ) {
            // find the ancestor with the requested id
            ViewParent viewParent = this.getParent();
            View parent = (viewParent instanceof View) ? (View) viewParent : null;
            // Uses the nearest ancestor with a matching id. If no ancestor matches, parent ends as
            // null and the available space is left as it was.
            while (parent != null) {
                if (parent.getId() == referenceViewId)
                    break;
                viewParent = parent.getParent();
                parent = (viewParent instanceof View) ? (View) viewParent : null;
            }
            if (parent != null) {
                // a reference view has been identified...compute the container size
                ViewGroup.LayoutParams lp = parent.getLayoutParams();
                if (lp != null) {
                    // A fixed positive layout size is preferred over the measured size.
                    // MATCH_PARENT and WRAP_CONTENT are negative, so they fall back to
                    // getMeasuredWidth(). Example: lp.width 400, ratio 0.5 and padding 20 give a
                    // limit of 180.
                    double limitWidth =
                            ((lp.width > 0) ? lp.width : parent.getMeasuredWidth()) * widthRatio - paddingX;
                    double limitHeight;
                    if (lp.height > 0)
                        limitHeight = lp.height * heightRatio - paddingY;
                    else
                        limitHeight = parent.getMeasuredHeight() * heightRatio - paddingY;
                    // A limit can only shrink the available space, never grow it. A limit of zero
                    // or less is ignored.
                    if (limitWidth > 0 && (availableWidth > limitWidth))
                        availableWidth = limitWidth;
                    if (limitHeight > 0 && (availableHeight > limitHeight))
                        availableHeight = limitHeight;
                }
            }
        }

        final Drawable drawable = this.getDrawable();
        if (drawable != null) {
            if (fitWidth && fitHeight) {
                // Compute the image's "fit" dimensions with regard to the available container size
                // (i.e., ensure the resulting image doesn't exceed the container's dimensions).

                final double imageWidth = drawable.getIntrinsicWidth();
                final double imageHeight = drawable.getIntrinsicHeight();

                // Drawables with no intrinsic size report -1. These are measured as a plain
                // ImageView.
                if (imageWidth > 0 && imageHeight > 0) {
                    // Compute the maximum scale; it must be the smaller of the two.
                    final double maxScale = Math.min(Math.abs(availableWidth / imageWidth),
                            Math.abs(availableHeight / imageHeight));

                    // Apply the scale to compute the max dimensions
                    final int width = (int)((imageWidth * maxScale) + 0.5) + paddingX;
                    final int height = (int)((imageHeight * maxScale) + 0.5) + paddingY;

                    // Now do the base measurement with these (padded) dimensions...
                    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                } else {
                    // The drawable has no intrinsic size. Just pass the original values to the base.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (fitWidth) {
                // Compute the image height as a function of the available width, so that
                // the image keeps its proportions.
                final double imageWidth = drawable.getIntrinsicWidth();
                // The width spec passes through unchanged and only the height is forced. Example:
                // available width 300 and a 600x400 image give a height of 200 plus paddingY.
                if (imageWidth > 0) {
                    final double height = drawable.getIntrinsicHeight();
                    final int paddedHeight =
                            (int)((availableWidth * height / imageWidth) + 0.5) + paddingY;

                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(paddedHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (fitHeight) {
                // Compute the image width as a function of the available height, so that
                // the image keeps its proportions.
                final double imageHeight = drawable.getIntrinsicHeight();
                if (imageHeight > 0) {
                    final double width = drawable.getIntrinsicWidth();
                    // Example: available height 200 and a 600x400 image give a width of 300 plus
                    // the horizontal padding.
                    final int paddedWidth =
                            (int)((availableHeight * width / imageHeight) + 0.5) + paddingX;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(paddedWidth,
                            MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
