/*
 * A square-by-default ImageView that can size itself to its drawable's aspect ratio. The
 * constructor reads four layout attributes once into final fields, and onMeasure uses them on
 * every layout pass. If a target ancestor id and a non-1 ratio are set, the available size is
 * first capped to a fraction of that ancestor's size. The drawable's intrinsic size is then scaled
 * to fit, and exact measure specs are handed to ImageView.
 */
package jalreza.quran.surah.almutaffifin.terbaik.terlengkap;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    /**
     * Set from the "adjust" attribute: width-only scaling fills the width and derives the height,
     * height-only does the reverse, and both scale uniformly to fit inside the box.
     */
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    /**
     * Fraction of the target ancestor's width (or height, below) the image may use; it is only
     * applied when targetViewId is set and at least one ratio differs from 1.
     */
    private final double widthRatio;
    private final double heightRatio;
    /**
     * Id of an ancestor whose size caps this view; View.NO_ID turns the cap off.
     */
    private final int targetViewId;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView, defStyle, 0);

        // bit 1: adjust width, bit 2: adjust height
        int adjustLayoutParams = typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0);
        // The attribute is a bitmask, so a value of 3 sets both flags and 0 leaves the ImageView's
        // normal measuring untouched.
        adjustWidth = (adjustLayoutParams & 1) == 1;
        adjustHeight = (adjustLayoutParams & 2) == 2;

        targetViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_targetViewId, View.NO_ID);

        widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);

        // All attribute reads must happen before recycle, since the TypedArray is returned to a
        // pool.
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthMeasureMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMeasureMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthMeasureSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMeasureSize = MeasureSpec.getSize(heightMeasureSpec);

        int paddingSize = getPaddingLeft() + getPaddingRight();
        int paddingVertSize = getPaddingTop() + getPaddingBottom();

        // Content box available to the drawable. It is kept as a double so the ratio math below
        // does not truncate before the final rounding.
        double widthSize = MeasureSpec.getSize(widthMeasureSpec) - paddingSize;
        double heightSize = MeasureSpec.getSize(heightMeasureSpec) - paddingVertSize;

        if (targetViewId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {

            View parentView = (View) getParent();
            // Walks up the hierarchy until an ancestor with the target id is found; if none
            // matches, the loop ends at null and no cap is applied.
            while ((parentView != null) && (parentView.getId() != targetViewId)) {
                parentView = (View) parentView.getParent();
            }

            if (parentView != null) {

                ViewGroup.LayoutParams layoutParams = parentView.getLayoutParams();
                int parentViewWidth = parentView.getMeasuredWidth();
                int parentViewHeight = parentView.getMeasuredHeight();

                if (layoutParams != null) {

                    // Explicit pixel sizes in the ancestor's layout params win over its measured
                    // size; MATCH_PARENT and WRAP_CONTENT are negative, so they fall back to the
                    // measured value.
                    if (layoutParams.width > 0) {
                        parentViewWidth = layoutParams.width;
                    }

                    if (layoutParams.height > 0) {
                        parentViewHeight = layoutParams.height;
                    }

                    // For example, a 1000px-wide ancestor with widthRatio 0.5 and 20px horizontal
                    // padding caps the content width at 480px; a cap of zero or less is ignored.
                    double maxWidth = parentViewWidth * widthRatio - paddingSize;
                    double maxHeight = parentViewHeight * heightRatio - paddingVertSize;

                    if (maxWidth > 0 && widthSize > maxWidth) {
                        widthSize = maxWidth;
                    }

                    if (maxHeight > 0 && heightSize > maxHeight) {
                        heightSize = maxHeight;
                    }

                }

            }

        }

        Drawable drawable = getDrawable();

        if (drawable != null) {

            // Uniform fit: a 200x100 drawable in a 400x300 box gives ratio min(2, 3) = 2, so the
            // content becomes 400x200 before padding is added.
            if (adjustWidth && adjustHeight) {
                double w = drawable.getIntrinsicWidth();
                double h = drawable.getIntrinsicHeight();

                if ((w > 0) && (h > 0)) {
                    double ratio = Math.min(Math.abs(widthSize / w), Math.abs(heightSize / h));
                    w *= ratio;
                    h *= ratio;
                    // Adding 0.5 before the int cast rounds positive sizes to the nearest pixel
                    // instead of truncating them.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (w + 0.5) + paddingSize,
                            MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
                            (int) (h + 0.5) + paddingVertSize, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }

            } else if (adjustWidth) {
                double w = drawable.getIntrinsicWidth();
                double h = drawable.getIntrinsicHeight();

                if (w > 0) {
                    // The width is taken as given and the height follows the drawable's ratio: a
                    // 200x100 drawable in a 300px content width measures 150px tall.
                    w = widthSize;
                    h *= w;
                    h /= drawable.getIntrinsicWidth();
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
                            (int) (h + 0.5) + paddingVertSize, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustHeight) {
                double w = drawable.getIntrinsicWidth();
                double h = drawable.getIntrinsicHeight();

                if (h > 0) {
                    // Mirror of the width case: the height is fixed and the width is derived from
                    // the drawable's width/height ratio.
                    h = heightSize;
                    w *= h;
                    w /= drawable.getIntrinsicHeight();
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (w + 0.5) + paddingSize,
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
