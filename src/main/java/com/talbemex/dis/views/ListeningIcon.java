/*
 * Pulses a circle image by scaling it from 65% to 100% over 2.5 s, repeating without end, and
 * mirrors its own visibility onto a separate layout view. Both views are looked up by id in an
 * Activity, in a given parent View, or else in this view itself. An id of 0 selects the default
 * visualizer layout. The animator is built at construction but runs only after startAnimation is
 * called.
 */
package com.talbemex.dis.views;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.talbemex.dms.R;

public class ListeningIcon extends View
{
    /**
     * May stay null when the id is not found; setVisibility then changes only this view.
     */
    private View mLayoutView = null;
    private ImageView mVizCircle = null;
    private ObjectAnimator mVizAnim = null;

    private static final float ANIMATION_START = 0.65f;
    private static final float ANIMATION_END = 1.0f;
    private static final int ANIMATION_DURATION = 2500;

    /**
     * When the context is not an Activity, the lookup falls back to this view.
     */
    public ListeningIcon(Context context, int id)
    {
        super(context);
        initialize(context, id);
    }

    public ListeningIcon(@NonNull Context context, @Nullable AttributeSet attrs, int id)
    {
        super(context, attrs);
        initialize(context, id);
    }

    /**
     * Searches the given parent view instead of the context.
     */
    public ListeningIcon(@NonNull Context context, @NonNull View parent, @Nullable AttributeSet attrs, int id)
    {
        super(context, attrs);
        initialize(parent, id);

    }

    private void initialize(Object container, int id)
    {
        // 0 means no layout id was supplied; the circle is always looked up by its own fixed id.
        if (id == 0)
        {
            id = R.id.visualizer;
        }

        // look up the views in an Activity, in any View, or else in this view
        if (container instanceof Activity)
        {
            mLayoutView = ((Activity)container).findViewById(id);
            mVizCircle = (ImageView)((Activity)container).findViewById(R.id.viz_circle);
        }
        else if (container instanceof View)
        {
            mLayoutView = ((View)container).findViewById(id);
            mVizCircle = (ImageView)((View)container).findViewById(R.id.viz_circle);
        }
        else
        {
            mLayoutView = findViewById(id);
            mVizCircle = (ImageView)findViewById(R.id.viz_circle);
        }

        // scaleX and scaleY are animated together, so the circle keeps its shape while it grows.
        mVizAnim = ObjectAnimator.ofPropertyValuesHolder(
                mVizCircle,
                PropertyValuesHolder.ofFloat("scaleX", ANIMATION_START, ANIMATION_END),
                PropertyValuesHolder.ofFloat("scaleY", ANIMATION_START, ANIMATION_END));
        mVizAnim.setRepeatCount(ObjectAnimator.INFINITE);
        // RESTART jumps back to 0.65 at the start of each cycle instead of shrinking back.
        mVizAnim.setRepeatMode(ObjectAnimator.RESTART);
        mVizAnim.setDuration(ANIMATION_DURATION);
    }

    @Override
    public void setVisibility(int visibility)
    {
        // The layout view always receives the same visibility as this view.
        super.setVisibility(visibility);
        if (mLayoutView != null)
        {
            mLayoutView.setVisibility(visibility);
        }
    }

    /**
     * Starting an animator that is already running restarts it from 0.65.
     */
    public void startAnimation()
    {
        mVizAnim.start();
    }
}
