/*
 * Draws a crosshair of four short gray strokes around the view's center and moves the whole view
 * by a pixel offset or by a percentage of its height. Each offset change rebuilds the path,
 * repositions the view and invalidates it. A layout change recomputes the stored size, reapplies a
 * percentage offset and redraws. onDraw only strokes the stored path.
 */
package com.talbemex.dis.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.talbemex.dis.interfaces.DISReticleOffset;

public class DISReticuleDrawable extends View implements DISReticleOffset
{
    private static final String TAG = "DISReticuleDrawable";

    private static final int PADDING_FACTOR = 12;
    private static final float LINE_FACTOR = 10f;
    private static final int STROKE_WIDTH = 2;
    private float mHOffset = 0;
    private float mVOffset = 0;
    /**
     * 0 also means "not set", so a pixel offset from the float overload survives a layout change,
     * and a 0% request cannot be told apart from no request.
     */
    private float mVerticalPercentage = 0;
    private int mParentWidth;
    private int mParentHeight;
    private Path mReticulePath = new Path();
    private Paint mPaint = new Paint();

    public DISReticuleDrawable(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);

        if (changed)
        {
            // Halving and then doubling rounds odd sizes down to even; for example a width of 301
            // gives 150 and then 300.
            int newW = (right - left) / 2;
            int newH = (bottom - top) / 2;
            // A half of 0 (size 0 or 1) falls back to the right coordinate for width and to the
            // top coordinate for height.
            mParentWidth = ((newW == 0) ? right : newW) * 2;
            mParentHeight = ((newH == 0) ? top : newH) * 2;

            // if we have been set to center offset by percentages, re-do it
            if (mVerticalPercentage != 0f)
            {
                // use full size of parent, so don't change offset
                mVOffset = mParentHeight * mVerticalPercentage;
            }

            drawReticule();
        }
    }

    public void setCenterOffset(float horizontal, float vertical)
    {
        mHOffset = horizontal;
        mVOffset = vertical;

        drawReticule();
    }

    /**
     * 25 becomes 0.25; with a stored height of 800 the vertical offset is 200 px and the
     * horizontal offset is reset to 0. Before the first layout the height is 0, so the offset
     * stays 0 until onLayout reapplies the percentage.
     */
    @Override
    public void setCenterOffset(int verticalPercentage)
    {
        // store the percentage in case our parent view hasn't been measured yet, we can redo it later (like in rotation)
        mVerticalPercentage = (float)verticalPercentage / 100f;

        mHOffset = 0;
        mVOffset = mParentHeight * mVerticalPercentage;
        drawReticule();
    }

    private void drawReticule()
    {
        float scale = getContext().getResources().getDisplayMetrics().density;
        // Converts STROKE_WIDTH dp to pixels, rounded to nearest: at density 2.625 it is 5.25 +
        // 0.5, truncated to 5.
        int lineWidth = (int)(STROKE_WIDTH * scale + 0.5f);

        mPaint.setARGB(0xff, 0xcc, 0xcc, 0xcc);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(lineWidth);

        int width = getWidth();
        int height = getHeight();
        int cX = (width >> 1);
        int cY = (height >> 1);

        // Both lengths scale with the shorter side. For a 600×400 view, the gap from the center is
        // 400/12 = 33 and each arm is 400/10 = 40, so the top arm runs from cY-33 to cY-73.
        int offset = (((width > height) ? height : width)) / PADDING_FACTOR;
        float lineLength = (((width > height) ? height : width)) / LINE_FACTOR;

        Log.d(TAG, "RET: w: " + width + ", h: " + height + ", cX: " + cX + ", cY: " + cY);

        mReticulePath = null;
        mReticulePath = new Path();

        // Each arm starts offset away from the center, leaving a gap there; the order is up, down,
        // left, right.
        mReticulePath.moveTo(cX, cY - offset);
        mReticulePath.lineTo(cX, cY - offset - lineLength);
        mReticulePath.moveTo(cX, cY + offset);
        mReticulePath.lineTo(cX, cY + offset + lineLength);

        mReticulePath.moveTo(cX - offset, cY);
        mReticulePath.lineTo(cX - offset - lineLength, cY);
        mReticulePath.moveTo(cX + offset, cY);
        mReticulePath.lineTo(cX + offset + lineLength, cY);

        float curX = getLeft();
        float curY = getTop();

        // Adds the offsets to the laid-out position, so each redraw leaves the view at the same
        // offset.
        setX(curX + mHOffset);
        setY(curY + mVOffset);

        this.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        canvas.drawColor(0x00000000, PorterDuff.Mode.OVERLAY);
        canvas.drawPath(mReticulePath, mPaint);
    }
}
