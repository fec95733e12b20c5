/*
 * An ImageView that turns a single drawable in fixed angle steps, and can also paint a background
 * fill and an unrotated overlay bitmap centred on top. start and stop post a SHOW_SPINNER message
 * to a handler on the main looper, which either shows the view and begins stepping, or sets a stop
 * flag and hides the view. Each HANDLE_SPINNER message redraws at mDegrees × mSpinnerIndex, moves
 * the index on, and queues the next step mMillisecs later. A reentrant lock guards the index, the
 * stop flag and the overlay, which the draw pass, the handler and the setters all share. The view
 * can also move itself by a fraction of its laid-out size through setX and setY.
 */
package com.quavedor.securedoc.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.quavedor.securedoc.R;

import java.lang.ref.WeakReference;
import java.util.concurrent.locks.ReentrantLock;

public class SpinnerView extends ImageView
{
	private final static String TAG = "SpinnerView";

	public static int	ONE_SECOND_MILLISECS    = 1000;

	/**
	 * 1000 / 20 gives 50 ms per step, or 20 steps a second.
	 */
	private int 		CIRCLE_D_MILLISECS     	= ONE_SECOND_MILLISECS/20;
	private int 		mSpinnerIndex 			= 0;
	private int 		mMillisecs    			= CIRCLE_D_MILLISECS;
	protected float  	mHOffset;					// Horizontal offset from center as multiple of layout width / 2:  -1 to 1. Default=0.
	protected float  	mVOffset;					// Vertical offset from center as multiple of layout width / 2:  -1 to 1. Default=0.
	protected int  		mParentWidth;				// Parent layout width
	protected int  		mParentHeight;				// Parent layout height
	/**
	 * Reentrant, because StopTimer locks again when it is called from the handler while the lock
	 * is already held.
	 */
	private ReentrantLock _lock = new ReentrantLock();
	private Paint 		mPaint;
	private Rect 		mViewRect;
	private Rect 		mSrcRect;
	private Rect 		mDestRect;
	private int			mSingleImage;
	private int			mSteps;
	private int			mDegrees;
	private SpinnerHandler mHandler = new SpinnerHandler(this);
	private Bitmap		mOverlayImage = null;
	/**
	 * 0 means no background fill is drawn.
	 */
	private int			mBackgroundColor = 0;
	/**
	 * Alpha from 0 to 255 applied to the background fill.
	 */
	private int			mBackgroundOpacity = 255;
	private boolean		mStopFlag = false;

	public SpinnerView(Context context)
	{
		super(context);
		initObjects();
	}

	public SpinnerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initObjects();
	}

	public SpinnerView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initObjects();
	}
	
	private void initObjects()
	{
		mPaint = new Paint();
		mViewRect = new Rect();
		mSrcRect = new Rect();
		mDestRect = new Rect();
		// The default of 20 steps at 18° makes one full 360° turn, which at 50 ms per step takes
		// one second.
		setSingleImage(R.drawable.spinner, 20, 18);
	}

	/**
	 * numImages is the step count at which the index wraps back to 0, and degrees is the turn
	 * added at each step.
	 */
	public void setSingleImage(int imageResourceId, int numImages, int degrees)
	{
		mSingleImage = imageResourceId;
		mSteps = numImages;
		mDegrees = degrees;
	}

	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);

		// Position is only recomputed when the bounds changed.
		if (changed)
		{
			int parentWidth = right - left;
			int parentHeight = bottom - top;

			// When the span is zero, right is used as the width, and top as the height.
			if (parentWidth == 0)
				parentWidth = right;
			if(parentHeight == 0)
				parentHeight = top;
			
			// The size is stored doubled and halved again in updateLocation: for a width of 100
			// and mHOffset 0.5, the shift is 0.5 × 200 / 2 = 50 px.
			mParentWidth = parentWidth*2;
			mParentHeight = parentHeight*2;

			updateLocation();
		}
	}

	public void setCenterOffset(float horizontal, float vertical)
	{
		mHOffset = horizontal;
		mVOffset = vertical;
		updateLocation();
		invalidate();
	}

	/**
	 * The offset is added to the view's laid-out position, so a repeated call leaves the view
	 * where the first one put it.
	 */
	private void updateLocation()
	{
		float xLoc = getLeft();
		float xOffsetInPxls = (this.mHOffset * this.mParentWidth) / 2f;
		xLoc += xOffsetInPxls;
		setX(xLoc);

		float yLoc = getTop();
		float yOffsetInPxls = (this.mVOffset * this.mParentHeight) / 2f;
		yLoc += yOffsetInPxls;
		setY(yLoc);
	}

	/**
	 * No invalidate is done here, so the colour shows on the next draw.
	 */
	public void SetBackgroundColor(int color)
	{
		mBackgroundColor = color;
	}
	public void SetBackgroundOpacity(int opacity)
	{
		mBackgroundOpacity = opacity;
	}
	
	@Override
	public void onDraw(Canvas canvas)
	{
		try
		{
			_lock.lock();
			// A colour of 0 skips the fill entirely.
			if(mBackgroundColor != 0)
			{
				mPaint.setColor(mBackgroundColor);
		        mPaint.setStyle(Paint.Style.FILL);
				// The alpha is set after setColor because setColor replaces the paint's alpha too.
				mPaint.setAlpha(mBackgroundOpacity);
				mViewRect.set(0, 0, getWidth(), getHeight());
				canvas.drawRect(mViewRect, mPaint);
			}
			
			// Only the ImageView's own drawing is rotated about the centre (index 5 gives 90°),
			// and restore keeps the overlay upright.
			canvas.save();
			float rotation = mDegrees * mSpinnerIndex;
			canvas.rotate(rotation, getWidth() / 2, getHeight() / 2);
			super.onDraw(canvas);
			canvas.restore();
			
			// The overlay is drawn at its own pixel size, never scaled or rotated.
			if(mOverlayImage != null && mSpinnerIndex != -1)
			{
				int bitmapWidth = mOverlayImage.getWidth();
				int bitmapHeight = mOverlayImage.getHeight();
				if(bitmapWidth>0 && bitmapHeight>0)
				{
					mSrcRect.set(0, 0, bitmapWidth, bitmapHeight);
					// Centred: a 100 px canvas with a 40 px bitmap gives xPos 30.
					int xPos = (canvas.getWidth() - bitmapWidth)/2;
					int yPos = (canvas.getHeight() - bitmapHeight)/2;
					mDestRect.set(xPos, yPos, xPos+bitmapWidth, yPos+bitmapHeight);
					canvas.drawBitmap(mOverlayImage, mSrcRect, mDestRect, null);
				}				
			}
			_lock.unlock();
		}
		catch(Exception ex)
		{
			Log.e(TAG, "SpinnerView.onDraw", ex);
		}
	}

	public void SetOverlayImage(Bitmap image)
	{
		try
		{
			_lock.lock();
			mOverlayImage = image;
			_lock.unlock();	
			// invalidate runs after the lock is released, and only schedules a redraw.
			invalidate();
		}
		catch(Exception ex)
		{
			Log.e(TAG, "SpinnerView.SetOverlayImage", ex);
		}
	}
	
	/**
	 * The work goes through the handler, so start can be called from any thread and still runs on
	 * the main looper.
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
			// Pending step messages are removed first, so only one chain of steps runs at a time.
			StopTimer();
			_lock.lock();
			// A stop that no step has seen yet would end the new stepping.
			mStopFlag = false;
			this.setImageResource(mSingleImage);
			mSpinnerIndex = 0;
			// The first step is sent at once; after that each step queues the next.
			updateSpinner(true);
			_lock.unlock();	
		}
		catch(Exception e)
		{
			Log.e(TAG, "SpinnerView.Start", e);
		}
	}

	/**
	 * This only sets a flag. The next step message clears it, cancels the timer and ends the
	 * stepping.
	 */
	private void stopSpinner()
	{
		// Terminate the rotation on the next iteration.
		mStopFlag = true;
	}

	/**
	 * Removes queued steps and resets the angle to 0.
	 */
	private void StopTimer()
	{
		try
		{
			_lock.lock();
			mHandler.removeMessages(SpinnerHandler.HANDLE_SPINNER);
			mSpinnerIndex = 0;
			_lock.unlock();
		}
		catch(Exception ex)
		{
			Log.e(TAG, "SpinnerView.StopTimer", ex);
		}
	}

	/**
	 * immediate sends the step now; otherwise it waits mMillisecs.
	 */
	private void updateSpinner(boolean immediate)
	{
		Message message = mHandler.obtainMessage(SpinnerHandler.HANDLE_SPINNER);

		if (immediate)
			message.sendToTarget();
		else
			mHandler.sendMessageDelayed(message, mMillisecs);
	}

	private void show()
	{
		// isShown also checks ancestors, so setVisibility can run when the view is already VISIBLE
		// itself.
		if (!isShown())
			this.setVisibility(View.VISIBLE);
	}

	private void hide()
	{
		if (isShown())
			this.setVisibility(View.INVISIBLE);
	}
	
	private void activateSpinner(boolean start)
	{
		// arg1 carries the request: 1 to start, 0 to stop.
		Message message = mHandler.obtainMessage(SpinnerHandler.SHOW_SPINNER, start?1:0, 0, null);
		message.sendToTarget();
	}
	
	static class SpinnerHandler extends Handler
	{
		private static final int HANDLE_SPINNER = 100;
		private static final int SHOW_SPINNER = 101;
	    // Using a weak reference means you won't prevent garbage collection
	    private final WeakReference<SpinnerView> mState;
	    
	    SpinnerHandler(SpinnerView state)
	    {
	    	// Bound to the main looper, so drawing and visibility changes run on the UI thread
	    	// whichever thread posts.
	    	super(Looper.getMainLooper());
	        this.mState = new WeakReference<SpinnerView>(state);
	    }

	    @Override
	    public void handleMessage(Message msg)
	    {
			if (msg != null)
			{
				SpinnerView state = mState.get();
				if(state != null)
				{
					switch (msg.what)
					{
						case HANDLE_SPINNER:
							try
							{
								state._lock.lock();
								// A pending stop consumes the flag and cancels queued steps
								// without scheduling another one.
								if(state.mStopFlag)
								{
									state.mStopFlag = false;
									state.StopTimer();
									state._lock.unlock();
									break;
								}
								// This wraps the index back to 0 once it reaches mSteps.
								if (state.mSpinnerIndex <= 0 || state.mSpinnerIndex >= state.mSteps)
								{
									state.mSpinnerIndex = 0;
								}
								state.invalidate();
								// The index is always at least 1 after the increment, so each step
								// queues the next one 50 ms later until a stop ends the stepping.
								state.mSpinnerIndex++;
								state._lock.unlock();
								if(state.mSpinnerIndex != 0)
									state.updateSpinner(false);
							}
							catch (Exception ex)
							{
								Log.e(TAG, "SpinnerView.UpdateSpinnerRunnable.run", ex);
							}
							break;
						case SHOW_SPINNER:
							// Any non-zero arg1 counts as a start.
							boolean show = msg.arg1==0?false:true;
							if(show)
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
					}
				}
			}
	   }
	};
}
