/*
 * Shows an image clipped to a rounded outline where each of the four corners can have its own
 * radius. init reads the radii from XML attributes, onLayout records the current size, and onDraw
 * builds the clip path from both before the normal image drawing runs.
 */
package com.baijiayun.liveuibase.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.baijiayun.liveuibase.R;

public class RadiusImageView extends AppCompatImageView {
    /**
     * Corner radii in pixels. After init, each holds its own attribute value, or the shared radius
     * when its own value is 0 or absent.
     */
    private int leftTopRadius;
    private int rightTopRadius;
    private int rightBottomRadius;
    private int leftBottomRadius;

    /**
     * Copied from getWidth and getHeight in onLayout. They stay 0 until the first layout, so a
     * draw before layout fails the fit check and is not clipped.
     */
    private float width;
    private float height;

    public RadiusImageView(Context context) {
        this(context, null);
        init(context, null);
    }

    public RadiusImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        init(context, attrs);
    }

    public RadiusImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * A per-corner value of 0 counts as unset and takes the shared radius. For example,
     * radius=12px with left_top_radius=4px gives 4, 12, 12 and 12.
     */
    private void init(Context context, AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.RoundCornerImageView);
        int radius = array.getDimensionPixelOffset(R.styleable.RoundCornerImageView_radius, 0);
        leftTopRadius = array.getDimensionPixelOffset(R.styleable.RoundCornerImageView_left_top_radius, 0);
        rightTopRadius = array.getDimensionPixelOffset(R.styleable.RoundCornerImageView_right_top_radius, 0);
        rightBottomRadius = array.getDimensionPixelOffset(R.styleable.RoundCornerImageView_right_bottom_radius, 0);
        leftBottomRadius = array.getDimensionPixelOffset(R.styleable.RoundCornerImageView_left_bottom_radius, 0);
        if (leftTopRadius == 0) {
            leftTopRadius = radius;
        }
        if (rightTopRadius == 0) {
            rightTopRadius = radius;
        }
        if (rightBottomRadius == 0) {
            rightBottomRadius = radius;
        }
        if (leftBottomRadius == 0) {
            leftBottomRadius = radius;
        }
        array.recycle();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        width = getWidth();
        height = getHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = 0;
        float top = 0;
        float right = width;
        float bottom = height;
        // The larger corner on the left plus the larger on the right. With left-top 10,
        // left-bottom 20, right-top 5 and right-bottom 0, that is 20+5=25, so the width must be at
        // least 25.
        int left_right_radius = Math.max(leftTopRadius, leftBottomRadius) + Math.max(rightTopRadius, rightBottomRadius);
        int top_bottom_radius = Math.max(leftTopRadius, rightTopRadius) + Math.max(leftBottomRadius, rightBottomRadius);
        // Clip to the rounded outline only when the corners fit inside the view
        if (width >= left_right_radius && height >= top_bottom_radius) {
            Path path = new Path();
            path.moveTo(left + leftTopRadius, top);
            path.lineTo(right - rightTopRadius, top);
            // Each quadTo uses the corner point as its control point, so the corner is drawn as a
            // quadratic curve rather than a circular arc.
            path.quadTo(right, top, right, top + rightTopRadius);
            path.lineTo(right, bottom - rightBottomRadius);
            path.quadTo(right, bottom, right - rightBottomRadius, bottom);
            path.lineTo(left + leftBottomRadius, bottom);
            path.quadTo(left, bottom, left, bottom - leftBottomRadius);
            path.lineTo(left, top + leftTopRadius);
            path.quadTo(left, top, left + leftTopRadius, top);
            canvas.clipPath(path);
        }
        // Drawn after clipPath, so the image appears only inside the rounded outline.
        super.onDraw(canvas);
    }
}
