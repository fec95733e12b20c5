/*
 * Shows a busy spinner by rotating one drawable in fixed-degree steps, optionally over a filled
 * background and under a centered overlay bitmap. start and stop only post SHOW_SPINNER to a
 * main-looper handler. That handler either shows the view and begins stepping, or sets a stop flag
 * and schedules a delayed hide. Each HANDLE_SPINNER message redraws, advances the frame index and
 * posts the next frame 50 ms later until the stop flag is seen. A ReentrantLock guards the frame
 * index, stop flag and overlay between the handler and drawing. A percentage vertical offset is
 * stored and reapplied on layout.
 */
package com.talbemex.dis.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.talbemex.dis.interfaces.DISReticleOffset;
import com.talbemex.dms.R;

import java.lang.ref.WeakReference;
import java.util.concurrent.locks.ReentrantLock;

//--------------------------------------------------------------------------
public class DISSpinnerView extends ImageView implements DISReticleOffset
{
    private static final String TAG = "SpinnerView";
    /**
     * Codes for the frame-step message and for the show/hide request, whose arg1 is 1 to show and
     * 0 to hide.
     */
    private static final int HANDLE_SPINNER = 100;
    private static final int SHOW_SPINNER = 101;
    /**
     * Once stop is requested, the spinner stays visible for at least this long after a hide
     * starts.
     */
    private static final int CIRCLE_D_MILLISECS_MIN_DISPLAY_TIME_MS = 600;
    private static final int CIRCLE_D_MILLISECS = 50;
    public static final int ONE_SECOND_MILLISECS = 1000;
    /**
     * -1 marks the stopped state, in which onDraw skips the overlay; while running, the value
     * cycles through 1..mSteps.
     */
    private int mSpinnerIndex = 0;
    private int mMillisecs = CIRCLE_D_MILLISECS;
    private Paint mPaint;
    private Rect mViewRect;
    private Rect mSrcRect;
    private Rect mDestRect;
    /**
     * Reentrant because StopTimer locks again while startSpinner or the handler already holds the
     * lock.
     */
    private ReentrantLock _lock = new ReentrantLock();
    //--------------------------------------------------------------------------
    private SpinnerHandler mHandler = new SpinnerHandler(this);
    private Bitmap mOverlayImage = null;
    private int mBackgroundColor = 0;
    private int mBackgroundOpacity = 255;
    private int mSingleImage;
    private int mSteps;
    private int mDegrees;
    private boolean mStopFlag = false;
    private float mVerticalPercentage = 0;
    private CountDownTimer mCtimer = null;

    //--------------------------------------------------------------------------
    public DISSpinnerView(Context context)
    {
        super(context);
        initObjects();
    }

    public DISSpinnerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initObjects();
    }

    /**
     * Note: this will not set initial offset, as the view h/w isn't measured at this point
     */
    public DISSpinnerView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initObjects();
    }

    /**
     * Only stores the offset; the view does not move until the next changed layout calls
     * updateLocation.
     */
    @Override
    public void setCenterOffset(int verticalPercentage)
    {
        // store the percentage in case our parent view hasn't been measured yet, we can redo it later (like in rotation)
        mVerticalPercentage = (float)verticalPercentage / 100f;

        mHOffset = 0;
        //use this percentage of the size of our parent
        mVOffset = mParentHeight * mVerticalPercentage;
    }

    private void initObjects()
    {
        mPaint = new Paint();
        mViewRect = new Rect();
        mSrcRect = new Rect();
        mDestRect = new Rect();
        // The default is 20 steps of 18 degrees, one full 360-degree turn.
        setSingleImage(R.drawable.spinner, 20, 18);
    }

    public void setSingleImage(int imgId, int steps, int degsPerStep)
    {
        mSingleImage = imgId;
        mSteps = steps;
        mDegrees = degsPerStep;
    }

    protected float mHOffset;
    protected float mVOffset;
    protected int mParentWidth;
    protected int mParentHeight;

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);

        if (changed)
        {
            int newW = right - left;
            int newH = bottom - top;
            // Unlike the reticle, the full size is doubled here, and updateLocation halves the
            // offset again. For a view 200 tall at 10%, the stored height is 400, mVOffset is 40,
            // and the view moves 20 px, which is 10% of its own height.
            mParentWidth = ((newW == 0) ? right : newW) * 2;
            mParentHeight = ((newH == 0) ? top : newH) * 2;

            // if we have been set to center offset by percentages, re-do it
            if (mVerticalPercentage != 0f)
            {
                // use full size of parent, so don't change offset
                mVOffset = mParentHeight * mVerticalPercentage;
            }

            updateLocation();
        }
    }

    /**
     * Half the offsets is added to the laid-out position, so a layout change leaves the view at
     * the same offset.
     */
    private void updateLocation()
    {
        float curX = getLeft();
        float curY = getTop();

        // get vertical offset back to what we desire
        setX(curX + (mHOffset / 2));
        setY(curY + (mVOffset / 2));
    }

    /**
     * Takes effect at the next draw; no invalidate is issued.
     */
    public void SetBackgroundColor(int bkg)
    {
        mBackgroundColor = bkg;
    }

    public void SetBackgroundOpacity(int a)
    {
        mBackgroundOpacity = a;
    }

    //--------------------------------------------------------------------------
    @Override
    public void onDraw(Canvas canvas)
    {
        try
        {
            // Held for the whole draw, so the frame index and overlay cannot change in the middle
            // of a frame.
            _lock.lock();
            if (mBackgroundColor != 0)
            {
                mPaint.setColor(mBackgroundColor);
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setAlpha(mBackgroundOpacity);
                mViewRect.set(0, 0, getWidth(), getHeight());
                canvas.drawRect(mViewRect, mPaint);
            }
            canvas.save();
            // For example, index 5 × 18° gives 90°. Only the image drawn by super.onDraw is
            // rotated; the background and the overlay stay upright.
            float angle = mDegrees * mSpinnerIndex;
            canvas.rotate(angle, getWidth() / 2, getHeight() / 2);

            super.onDraw(canvas); // do canvas rotated
            canvas.restore();
            // Centered by the canvas size, drawn at its natural size, and hidden while stopped
            // (index -1).
            if (mOverlayImage != null && mSpinnerIndex != -1)
            {
                int imgWidth = mOverlayImage.getWidth();
                int imgHeight = mOverlayImage.getHeight();
                if (imgWidth > 0 && imgHeight > 0)
                {
                    mSrcRect.set(0, 0, imgWidth, imgHeight);
                    int xPos = (canvas.getWidth() - imgWidth) / 2;
                    int yPos = (canvas.getHeight() - imgHeight) / 2;
                    mDestRect.set(xPos, yPos, xPos + imgWidth, yPos + imgHeight);
                    canvas.drawBitmap(mOverlayImage, mSrcRect, mDestRect, null);
                }
            }
            _lock.unlock();
        }
        catch (Exception ex)
        {
            Log.d(TAG, "DMSSpinnerView.onDraw", ex);
        }
    }

    /**
     * Swapped under the lock and then invalidated, so the next frame shows the new bitmap.
     */
    public void SetOverlayImage(Bitmap bitmap)
    {
        try
        {
            _lock.lock();
            mOverlayImage = bitmap;
            _lock.unlock();
            invalidate();
        }
        catch (Exception ex)
        {
            Log.d(TAG, "DMSSpinnerView.SetOverlayImage", ex);
        }
    }

    /**
     * Safe to call from any thread only in the sense that it just posts a message; the real work
     * runs on the main looper.
     */
    public void start()
    {
        activateSpinner(true);
    }

    public void stop()
    {
        activateSpinner(false);
    }

    private void startSpinner()
    {
        try
        {
            _lock.lock();
            // Clears any pending frame so two stepping chains never run at once; the index it sets
            // to -1 is reset to 0 just below.
            StopTimer();
            // A stop that no frame has seen yet would end the new rotation.
            mStopFlag = false;
            setImageResource(mSingleImage);
            mSpinnerIndex = 0;
            // The first frame is posted immediately rather than after the 50 ms delay.
            updateSpinner(true);
            _lock.unlock();
        }
        catch (Exception ex)
        {
            Log.d(TAG, "DMSSpinnerView.Start", ex);
        }
    }

    /**
     * Leaves pending frames queued. The next HANDLE_SPINNER sees the flag, clears it and calls
     * StopTimer, so the last angle stays drawn until the hide fires.
     */
    private void stopSpinner()
    {
        _lock.lock();
        // Terminate the rotation on the next iteration.
        mStopFlag = true;
        _lock.unlock();
    }


    //--------------------------------------------------------------------------
    private void StopTimer()
    {
        try
        {
            _lock.lock();
            // Setting -1 also hides the overlay on the next draw.
            mHandler.removeMessages(HANDLE_SPINNER);
            mSpinnerIndex = -1;
            _lock.unlock();
        }
        catch (Exception ex)
        {
            Log.d(TAG, "DMSSpinnerView.StopTimer", ex);
        }
    }

    private void updateSpinner(boolean now)
    {
        Message msg = mHandler.obtainMessage(HANDLE_SPINNER);
        if (now)
        {
            msg.sendToTarget();
        }
        else
        {
            // At 50 ms per frame and 20 steps per turn, one full rotation takes about one second.
            mHandler.sendMessageDelayed(msg, mMillisecs);
        }
    }

    private void show()
    {
        // A hide still pending from a stop would make the started spinner invisible.
        if (mCtimer != null)
        {
            mCtimer.cancel();
        }
        // isShown is also false when an ancestor is hidden; setting VISIBLE here changes only this
        // view.
        if (!isShown())
        {
            setVisibility(VISIBLE);
        }
    }

    private void hide()
    {
        // A view already hidden gets no timer. Otherwise any earlier timer is replaced, so only
        // one hide is pending.
        if (isShown())
        {
            // this hack is to prevent spinner from flashing to screen if reading time is very fast
            // so, delay hiding the spinner for a minimum amount of time
            if (mCtimer != null)
            {
                mCtimer.cancel();
            }
            final DISSpinnerView view = this;
            // Duration and interval are equal, so onFinish runs once after 600 ms; show() cancels
            // it if the spinner is restarted first.
            mCtimer = new CountDownTimer(CIRCLE_D_MILLISECS_MIN_DISPLAY_TIME_MS, CIRCLE_D_MILLISECS_MIN_DISPLAY_TIME_MS)
            {
                @Override
                public void onTick(long l)
                {
                    // NA
                }

                @Override
                public void onFinish()
                {
                    view.setVisibility(INVISIBLE);
                }
            };

            mCtimer.start();
        }
    }

    //--------------------------------------------------------------------------
    private void activateSpinner(boolean show)
    {
        // Both start and stop route through here, so show/hide and start/stop always run on the
        // main looper in the order they were called.
        mHandler.obtainMessage(SHOW_SPINNER, (show ? 1 : 0), 0, null).sendToTarget();
    }

    //==============================================================================
    private static class SpinnerHandler extends Handler
    {
        /**
         * Weak, so queued frames do not keep a detached view alive; messages for a collected view
         * are ignored.
         */
        private final WeakReference<DISSpinnerView> mState;

        SpinnerHandler(DISSpinnerView state)
        {
            super(Looper.getMainLooper());
            mState = new WeakReference<>(state);
        }

        @Override
        public void handleMessage(Message msg)
        {
            if (msg != null)
            {
                DISSpinnerView state = mState.get();
                if (state != null)
                {
                    switch (msg.what)
                    {
                        case HANDLE_SPINNER:
                            try
                            {
                                state._lock.lock();
                                // A stop is honored at the next frame: the flag is consumed,
                                // pending frames are removed, and no new frame is posted.
                                if (state.mStopFlag)
                                {
                                    state.mStopFlag = false;
                                    state.StopTimer();
                                    state._lock.unlock();
                                    break;
                                }
                                // Wraps the frame index back to 0 after the last step.
                                if (state.mSpinnerIndex <= 0 || state.mSpinnerIndex >= state.mSteps)
                                {
                                    state.mSpinnerIndex = 0;
                                }

                                state.invalidate();
                                // The draw happens after this message returns, so onDraw sees the
                                // incremented value: with 20 steps it sees 1 through 20, and 20 ×
                                // 18° = 360° lands back on the start angle.
                                ++state.mSpinnerIndex;
                                state._lock.unlock();
                                // After the increment the index is at least 1, so the next frame
                                // is scheduled until a stop ends the stepping above.
                                if (state.mSpinnerIndex != 0)
                                {
                                    state.updateSpinner(false);
                                }
                            }
                            catch (Exception ex)
                            {
                                Log.e(TAG, "SpinnerView.UpdateSpinnerRunnable.run", ex);
                            }
                            break;

                        case SHOW_SPINNER:
                            // Show comes before start so the first frame is drawn on a visible
                            // view; stop comes before hide so stepping ends while the delayed hide
                            // runs.
                            boolean show = (msg.arg1 != 0);
                            if (show)
                            {
                                state.show();
                                state.startSpinner();
                            }
                            else
                            {
                                state.stopSpinner();
                                state.hide();
                            }
                            break;

                        default:
                            super.dispatchMessage(msg);
                            break;
                    }//switch
                }//state
            }//msg
        }//handleMessage
    }//class SpinnerHandler
}//class DISSpinnerView
