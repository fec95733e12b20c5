/*
 * A compound view that draws a microphone icon centred over a circle whose size pulses, and
 * toggles between on and off when tapped. Each layout change resizes the icon to half the view,
 * while the circle fills the view and is scaled by one animator that stays tied to the window: it
 * is cancelled on detach and started again on attach. A tap goes through setState, which swaps the
 * icon drawable and shows or hides the circle, and then the new state is reported to the listener
 * if one is set.
 */
package com.quavedor.securedoc.Utils;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.quavedor.securedoc.R;

public class ListenIcon extends FrameLayout {
    private static final int ANIMATION_DURATION = 3000;
    private static final float ANIMATION_START = 0.7f;
    private static final float ANIMATION_END = 1.2f;
    private static final int Icon_On = R.drawable.ic_mic_gray_24px;
    private static final int Icon_Off = R.drawable.ic_mic_off_gray_24px;
    /**
     * The icon's side is this fraction of the view's, so a 200×100 view gets a 100×50 icon.
     */
    private static final float Icon_Size_Factor = 0.5f;

    /**
     * Called after the tap has already applied the change, so the argument is the state the view
     * now shows.
     */
    public interface IconClickListener{
        void onIconClick(boolean iconState);
    }
    private IconClickListener mListener;

    private boolean mState; // false -> off
    private ImageView mIcon = null;
    private ImageView mCircle = null;
    /**
     * Kept as a field so the layout listener can compare against and change the same params object
     * the icon holds.
     */
    private FrameLayout.LayoutParams mIconParams;
    private ObjectAnimator mAnimator;

    public ListenIcon(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    private void initialize(Context context, @Nullable AttributeSet attrs){
        // A new view starts on, which matches the Icon_On drawable and the visible circle set
        // below.
        mState = true;
        mIconParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);
        FrameLayout.LayoutParams circleParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);

        // The view's own attribute set is passed on, so each child ImageView also reads those XML
        // attributes.
        mIcon = new ImageView(context, attrs);
        mIcon.setLayoutParams(mIconParams);
        mIcon.setImageResource(Icon_On);
        mCircle = new ImageView(context, attrs);
        mCircle.setLayoutParams(circleParams);
        mCircle.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        mCircle.setImageResource(R.drawable.visualizer_circle);
        // FIT_XY stretches the circle drawable to the whole view, ignoring its aspect ratio.
        mCircle.setScaleType(ImageView.ScaleType.FIT_XY);

        addView(mIcon);
        // Added after the icon, so the circle is drawn on top of it.
        addView(mCircle);

        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int width = v.getWidth();
                int height = v.getHeight();
                // setLayoutParams requests a new layout, so the params are only reassigned when
                // the computed size really differs from the current one.
                if((int)(width*Icon_Size_Factor) != mIconParams.width ||
                        (int)(height*Icon_Size_Factor) != mIconParams.height) {
                    mIconParams.width = (int) (width * Icon_Size_Factor);
                    mIconParams.height = (int) (height * Icon_Size_Factor);
                    mIcon.setLayoutParams(mIconParams);
                }
            }
        });

        // The circle pulses from 0.7 to 1.2 of its size over 3 seconds, then jumps back and
        // repeats while the view is attached. It keeps running while the state is off; only the
        // circle's visibility changes.
        ObjectAnimator animator =
                ObjectAnimator.ofPropertyValuesHolder(mCircle,
                        PropertyValuesHolder.ofFloat("scaleX", ANIMATION_START, ANIMATION_END),
                        PropertyValuesHolder.ofFloat("scaleY", ANIMATION_START, ANIMATION_END));
        animator.setRepeatCount(ObjectAnimator.INFINITE);
        animator.setRepeatMode(ObjectAnimator.RESTART);
        animator.setDuration(ANIMATION_DURATION);
        animator.start();
        mAnimator = animator;

        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state flips before the listener runs, so the listener receives the new
                // value.
                ListenIcon.this.setState(!mState);
                if(mListener != null)
                    mListener.onIconClick(mState);
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The pulse starts again after a detach cancelled it.
        if (!mAnimator.isStarted())
            mAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The animator is cancelled here, before super, so no scaling continues while the view is
        // off screen.
        mAnimator.cancel();
        super.onDetachedFromWindow();
    }

    public void setIconClickListener(IconClickListener listener){
        mListener = listener;
    }

    /**
     * Only a tap notifies the listener; calling this directly changes the look silently.
     */
    public void setState(boolean state){
        mState = state;
        mIcon.setImageResource(mState?Icon_On:Icon_Off);
        mCircle.setVisibility(mState?VISIBLE:INVISIBLE);
    }
}
