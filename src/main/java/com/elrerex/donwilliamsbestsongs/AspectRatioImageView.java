package com.elrerex.donwilliamsbestsongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView which honours the aspect ratio of the image it is displaying. Can limit its size relative to an
 * ancestor view it is contained within.
 */

public class AspectRatioImageView extends ImageView {

    private final boolean widthAspect; //Use aspect ratio to set height based on width
    private final boolean heightAspect; //Use aspect ratio to set width based on height
    private final int parentId; //Id of ancestor container view
    private final double widthRatio; //ratio of the container width used as the maximum width
    private final double heightRatio; //ratio of the container height used as the maximum height

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // The aspect attribute is a bit set: bit 1 sets height from width, bit 2 sets width from
        // height, and 3 turns on both.
        widthAspect = (a.getInt(R.styleable.AspectRatioImageView_aspect, 0) & 1) == 1;
        heightAspect = (a.getInt(R.styleable.AspectRatioImageView_aspect, 0) & 2) == 2;
        // -1 means no ancestor limit, and the search below is then skipped.
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        final int paddingHorizontal = getPaddingLeft() + getPaddingRight();
        final int paddingVertical = getPaddingTop() + getPaddingBottom();
        // Sizes are worked in content pixels without padding, which is added back when building
        // exact specs. An UNSPECIFIED spec sets no limit, whatever its size (often 0), so that side
        // is unbounded unless an ancestor limit below bounds it.
        double width = widthMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : widthSize - paddingHorizontal;
        double height = heightMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : heightSize - paddingVertical;
        double targetWidth = 0;
        double targetHeight = 0;

        //Size constrain relative to parent container, if specifed
        if (parentId != -1 && (widthRatio != 1 || heightRatio != 1)) {
            //The top of the hierarchy may be a non-View parent, which ends the search
            View vParent = getParent() instanceof View ? (View) getParent() : null;
            while (vParent != null) {
                if (vParent.getId() == parentId) {
                    ViewGroup.LayoutParams params = vParent.getLayoutParams();
                    if (params != null) {
                        // A fixed layout size beats the measured size. MATCH_PARENT and
                        // WRAP_CONTENT are negative, so they fall back to the measured size, which
                        // is 0 if the ancestor is not measured yet.
                        if (params.width > 0) {
                            targetWidth = params.width * widthRatio - paddingHorizontal;
                        } else {
                            targetWidth = vParent.getMeasuredWidth() * widthRatio - paddingHorizontal;
                        }
                        if (params.height > 0) {
                            targetHeight = params.height * heightRatio - paddingVertical;
                        } else {
                            targetHeight = vParent.getMeasuredHeight() * heightRatio - paddingVertical;
                        }
                    }
                    // Limits only shrink the space. A target of zero or less leaves the spec size
                    // as it is.
                    if (targetWidth > 0 && width > targetWidth) {
                        width = targetWidth;
                    }
                    if (targetHeight > 0 && height > targetHeight) {
                        height = targetHeight;
                    }
                    break;
                } else {
                    vParent = vParent.getParent() instanceof View ? (View) vParent.getParent() : null;
                }
            }
        }
        final Drawable d = getDrawable();
        if (d != null) {
            //Resize width and height to preserve drawable aspect ratio
            if (widthAspect && heightAspect) {
                double dWidth = d.getIntrinsicWidth();
                double dHeight = d.getIntrinsicHeight();
                // Intrinsic size is -1 for drawables without one, such as plain colours. Normal
                // ImageView measuring is used then, and also when neither side is bounded.
                if (dWidth > 0 && dHeight > 0 && !Double.isInfinite(Math.min(width, height))) {
                    // The smaller ratio makes the image fit both limits. Example: 400x300 space
                    // and a 200x100 image give min(2, 3) = 2, so 400x200.
                    double ratio = Math.min(Math.abs(width / dWidth), Math.abs(height / dHeight));
                    dWidth *= ratio;
                    dHeight *= ratio;
                    // Adding 0.5 before the int cast rounds to the nearest pixel.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (dWidth + 0.5) + paddingHorizontal, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (dHeight + 0.5) + paddingVertical, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (widthAspect) {
                //Resize height to preserve image aspect ratio
                double dWidth = d.getIntrinsicWidth();
                if (dWidth > 0 && !Double.isInfinite(width)) {
                    double dHeight = d.getIntrinsicHeight();
                    // The width spec keeps its mode, with the width that may have been limited
                    // above, and the height becomes exact. Example: width 300 and a 600x400 image
                    // give height 200 plus padding.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (width + 0.5) + paddingHorizontal, widthMode), MeasureSpec.makeMeasureSpec((int) (width * dHeight / dWidth + 0.5) + paddingVertical, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (heightAspect) {
                //Resize width to preserve image aspect ratio
                double dHeight = d.getIntrinsicHeight();
                if (dHeight > 0 && !Double.isInfinite(height)) {
                    double dWidth = d.getIntrinsicWidth();
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (height * dWidth / dHeight + 0.5) + paddingHorizontal, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (height + 0.5) + paddingVertical, heightMode));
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
