package com.talbemex.dis.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Outlines the image detection region over the preview. The region is normalized to [0.0,1.0]
 * and scaled to the view's width and height.
 */
public class RegionView extends View
{
    private static final int STROKE_WIDTH = 4;
    /**
     * This defaults to the whole view, so the full preview is outlined until setRegion is called.
     */
    private RectF mRegion = new RectF(0f, 0f, 1f, 1f);
    private Paint mPaint = new Paint();

    public RegionView(Context context)
    {
        this(context, null);
    }

    public RegionView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mPaint.setColor(Color.YELLOW);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(STROKE_WIDTH);
    }

    public void setRegion(RectF region)
    {
        // The rect is copied, so later changes to the caller's rect don't move the outline without
        // an invalidate.
        mRegion = new RectF(region);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // For example, a region of 0.25,0.25,0.75,0.75 on an 800x600 view draws from 200,150 to
        // 600,450.
        canvas.drawRect(mRegion.left * getWidth(), mRegion.top * getHeight(),
                mRegion.right * getWidth(), mRegion.bottom * getHeight(), mPaint);
    }
}
