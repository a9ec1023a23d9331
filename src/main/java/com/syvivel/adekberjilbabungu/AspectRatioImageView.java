/*
 * Sizes an ImageView so its box follows the aspect ratio of its drawable. Layout attributes choose
 * which side is fixed, and can name an ancestor id with width and height ratios. onMeasure takes
 * the content space the parent's measure spec leaves after padding, may shrink it to a fraction of
 * that ancestor, derives the free side from the drawable's intrinsic size, and hands exact specs
 * to ImageView's own measuring. With no drawable, no usable intrinsic size or no fixed side,
 * measuring falls back to ImageView unchanged.
 */
package com.syvivel.adekberjilbabungu;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean fixedHeight;
    private final boolean fixedWidth;
    /**
     * Fraction of the ancestor's height the content may use. When both ratios are 1.0, the
     * ancestor is never looked up, even if an id is set.
     */
    private final double heightRatio;
    private final int parentId;
    private final double widthRatio;

    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // fixedDimension is a bit set: bit 1 fixes the width and bit 2 fixes the height.
        // With both set, the image is fitted inside both limits.
        fixedWidth = (a.getInt(R.styleable.AspectRatioImageView_fixedDimension, 0) & 0x1) == 1;
        fixedHeight = (a.getInt(R.styleable.AspectRatioImageView_fixedDimension, 0) & 0x2) == 2;
        // NO_ID means no ancestor id was given, so the ancestor limit below is skipped.
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        // Both ratios are read as floats with a default of 1.0, which means no limit.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0F);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0F);
        a.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int maxWidthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int maxHeightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int availableWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int availableHeight = MeasureSpec.getSize(heightMeasureSpec);
        final int paddingWidth = getPaddingLeft() + getPaddingRight();
        final int paddingHeight = getPaddingTop() + getPaddingBottom();
        // Content space is the spec size minus padding. It can be zero under an UNSPECIFIED spec,
        // or negative when padding exceeds the size.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
        // Limit the available size to a fraction of the ancestor with the given id
        if ((parentId != View.NO_ID) && ((widthRatio != 1.0D) || (heightRatio != 1.0D))) {
            View parent = (View) getParent();
            while (parent != null) {
                if (parent.getId() == parentId) {
                    final ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
                    if (layoutParams != null) {
                        // A positive layout width is an exact pixel size. MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the measured width is used for them
                        // instead. Example: widthRatio 0.5, an ancestor 800 px wide and padding 20
                        // give 0.5 * 800 - 20 = 380.
                        final double parentMaxWidth = (widthRatio * ((layoutParams.width > 0 ? layoutParams.width : parent
                                .getMeasuredWidth())) - paddingWidth);
                        final double parentMaxHeight = (heightRatio * ((layoutParams.height > 0 ? layoutParams.height
                                : parent.getMeasuredHeight())) - paddingHeight);
                        // The ancestor can only lower the limit, and a non-positive result is
                        // ignored.
                        if ((parentMaxWidth > 0.0D) && (maxWidth > parentMaxWidth)) {
                            maxWidth = parentMaxWidth;
                        }
                        if ((parentMaxHeight > 0.0D) && (maxHeight > parentMaxHeight)) {
                            maxHeight = parentMaxHeight;
                        }
                    }
                    // Only the nearest ancestor with the id counts. The walk stops there even when
                    // that ancestor has no layout params.
                    break;
                }
                parent = (View) parent.getParent();
            }
        }
        final Drawable d = getDrawable();
        if (d != null) {
            // With both sides fixed, one scale fits the drawable inside both limits. Example: a
            // 200x100 drawable with maxWidth 400 and maxHeight 80 gives scales 2 and 0.8. The
            // smaller one, 0.8, is used, so the content is 160x80 before padding.
            if ((fixedWidth) && (fixedHeight)) {
                final double origWidth = d.getIntrinsicWidth();
                final double origHeight = d.getIntrinsicHeight();
                if ((origWidth > 0.0D) && (origHeight > 0.0D)) {
                    // Math.abs keeps the scale non-negative when padding has made a limit
                    // negative.
                    final double widthScale = Math.abs(maxWidth / origWidth);
                    final double heightScale = Math.abs(maxHeight / origHeight);
                    final double scale = Math.min(widthScale, heightScale);
                    // Adding 0.5 before the int cast rounds to the nearest pixel. Padding is added
                    // back so the exact spec covers the whole view.
                    final int width = (int) (origWidth * scale + 0.5D) + paddingWidth;
                    final int height = (int) (origHeight * scale + 0.5D) + paddingHeight;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                } else {
                    // A drawable without an intrinsic size reports -1, so there is no ratio to
                    // keep.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (fixedWidth) {
                final double origWidth = d.getIntrinsicWidth();
                if (origWidth > 0.0D) {
                    // The width spec stays as the parent gave it, and the height follows the
                    // ratio. Example: maxWidth 300 and a 150x100 drawable give 300 * 100 / 150 =
                    // 200, plus vertical padding.
                    final int height = (int) (0.5D + maxWidth * d.getIntrinsicHeight() / origWidth) + paddingHeight;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (fixedHeight) {
                final double origHeight = d.getIntrinsicHeight();
                if (origHeight > 0.0D) {
                    // Mirrors the fixed-width case, deriving the width from the height limit.
                    final int width = (int) (0.5D + maxHeight * d.getIntrinsicWidth() / origHeight) + paddingWidth;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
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
