/*
 * Wraps the legacy android.hardware.Camera API in a single shared object whose public calls do not
 * wait for camera I/O. Each call packs its arguments into a Handler message and posts it to a
 * dedicated HandlerThread. On that thread a three-state machine (closed, open, started) decides
 * whether the request applies, and then runs the matching internal method, which works on the
 * Camera object, the cached parameters and the torch and focus flags. Open has to come before
 * starting the preview, and buffer setup and focus need a started preview; a request in the wrong
 * state is dropped. Torch requests are accepted in every state. Failures go back as message codes
 * to Handlers, while close() blocks its caller on a semaphore until the worker thread has finished
 * the close operation.
 */
package com.talbemex.dms.helpers.camerahelper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;
import android.support.annotation.WorkerThread;
import android.util.Log;
import android.view.ViewGroup;

import com.talbemex.dms.helpers.camerahelper.blacklist.TorchBlacklist;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;

/**
 * Camera-1 implementation of CameraWrapperBase that is also its own autofocus callback, so every
 * autoFocus call passes this and each completion arrives in onAutoFocus.
 */
public class CameraWrapper extends CameraWrapperBase implements Camera.AutoFocusCallback // camera 1
{
	private static final String TAG = "CameraWrapper";
	private static final boolean TEST_NO_CAMERA = false;    // true -> Pretend there is no camera for debugging purposes.

	/**
	 * Number of preview callback buffers internalConfigureCameraBuffers tries to allocate, each
	 * sized to one full preview frame.
	 */
	private static final int CAM_BUFFERS = 3;

	/**
	 * Set when a torch change has been requested but not yet applied; commitCameraParameter clears
	 * it only after setParameters succeeds, and stopping the preview clears it too.
	 */
	private boolean  mTorchPending = false;
	/**
	 * Desired torch state, on or off, which commitCameraParameter applies while mTorchPending is
	 * set.
	 */
	private boolean  mSetTorchMode = false;
	/**
	 * True between a center focus trigger and its onAutoFocus callback, telling that callback to
	 * restore mLastFocusMode.
	 */
	private boolean  mCenterFocusTriggered = false;
	private String   mLastFocusMode;
	private boolean  mCapAutoFocusSupported = false;
	/**
	 * Becomes true once an open has read the torch and autofocus capabilities; before that,
	 * isTorchSupported() works them out from cached parameters instead.
	 */
	private boolean  mCameraCapabilitiesAvailable = false;
	private boolean  mCapTorchSupported;
	private Context mContext;

	//Internal variables for the Thread running what used to be blocking camera I/O calls
	private final CameraWorkerThread mCameraThread;

	/**
	 * Operation codes understood by stateOperation; the worker handler translates each MSG_ code
	 * below into one of these.
	 */
	private static final int Op_OpenCamera         = 0;
	private static final int Op_StartPreview       = 1;
	private static final int Op_SetRotation        = 2;
	private static final int Op_Configure          = 3;
	private static final int Op_StartAF            = 4;
	private static final int Op_CenterAF           = 5;
	private static final int Op_SetTorch           = 6;
	private static final int Op_StopPreview        = 7;
	private static final int Op_CloseCamera        = 8;

 	//State information
	private class OpenCameraData
	{
		/**
		 * Arguments of open() bundled into one object so they travel in a single Message.obj.
		 */
		public Activity activity;
		public SurfaceTexture surfaceTexture;
		public int width;
		public int height;
		public ViewGroup surface;
		public int rotation;
		public Handler handler;
	}
	private class RotationData
	{
		/**
		 * Arguments of setRotationToMatchScreen() carried through Message.obj in the same way.
		 */
		public Activity activity;
		public int width;
		public int height;
		public int rotation;
	}

	/**
	 * States of the worker's state machine; an operation runs only in the states whose switch
	 * lists it.
	 */
	private static final int State_Closed       = 0;
	private static final int State_Open         = 1;
	private static final int State_Started      = 2;

	//Public Accessors
	private static final int MSG_START_PREVIEW      = 1;
	private static final int MSG_STOP_PREVIEW       = 2;
	private static final int MSG_SET_ROTATION       = 3;
	private static final int MSG_OPEN_CAMERA        = 4;
	private static final int MSG_CLOSE_CAMERA       = 7;
	private static final int MSG_CONFIGURE_BUFS     = 8;
	private static final int MSG_START_NORMAL_AF    = 9;
	private static final int MSG_START_CENTER_FOCUS = 10;
	private static final int MSG_SET_TORCH          = 11;

	/**
	 * Codes sent to the Handler given to open(), or to mUIHandler, to report a torch success or a
	 * camera failure back to UI code.
	 */
	private static final int UI_MSG_TORCH_SUCCESS = 100;
	private static final int UI_MSG_NO_CAMERA_EXCEPTION = 101;
	private static final int UI_MSG_CAMERA_IO_EXCEPTION = 102;
	private static final int UI_MSG_CAMERA_RUNTIME_EXCEPTION = 103;

	private PixelFormat mPixelFormat = null;

	/**
	 * Display orientation last applied, in degrees. -1 means none has been applied yet, which
	 * forces the next rotation call to set it. It is static, so every instance shares it.
	 */
	private static int  mCurrentCameraOrientation = -1;
	private Camera.Size mPreviewSize;

	/**
	 * Looper thread that runs all camera I/O one request at a time; callers post messages and
	 * return at once.
	 */
	private class CameraWorkerThread extends HandlerThread
	{
		/**
		 * Created in onLooperPrepared on this thread and null until then, so postMessageToHandler
		 * must fall back to mPendingQueue.
		 */
		private Handler                              mHandler;
		/**
		 * Single-permit semaphore guarding the choice between handler and queue. While
		 * onLooperPrepared holds it, no poster can see a null handler and queue a message after
		 * the queue has been drained, so early messages are neither lost nor reordered.
		 */
		private final Semaphore                      mHandlerSemaphore;
		private final ConcurrentLinkedQueue<CameraMessage> mPendingQueue;

		private final CameraWrapper mWrapper;
		/**
		 * Current state, read and written only inside stateOperation on this thread.
		 */
		private int mState;

		CameraWorkerThread(CameraWrapper wrapper)
		{
			super("CameraWorkerThread");

			mWrapper = wrapper;
			mState   = State_Closed;

			mHandlerSemaphore = new Semaphore(1);

			mPendingQueue = new ConcurrentLinkedQueue<>();
		}

		/**
		 * Runs on the worker thread once its Looper exists, which can be after start() has
		 * returned, so requests made right after construction may already be waiting in
		 * mPendingQueue.
		 */
		@SuppressLint("HandlerLeak")
		@Override
		protected void onLooperPrepared()
		{
			super.onLooperPrepared();

			try
			{
				mHandlerSemaphore.acquire();
				mHandler = new Handler(getLooper())
				{
					@Override
					public void handleMessage(Message msg)
					{
						// Maps each message code to its Op_ code and passes obj on unchanged; the
						// state machine then decides whether the operation applies.
						switch (msg.what)
						{
							case MSG_OPEN_CAMERA:
								stateOperation(Op_OpenCamera, msg.obj);
								break;

							case MSG_START_PREVIEW:
								stateOperation(Op_StartPreview, null);
								break;

							case MSG_SET_ROTATION:
								stateOperation(Op_SetRotation, msg.obj);
								break;

							case MSG_CONFIGURE_BUFS:
								stateOperation(Op_Configure, null);
								break;

							case MSG_START_NORMAL_AF:
								stateOperation(Op_StartAF, null);
								break;

							case MSG_START_CENTER_FOCUS:
								stateOperation(Op_CenterAF, null);
								break;

							case MSG_SET_TORCH:
								stateOperation(Op_SetTorch, msg.obj);
								break;

							case MSG_STOP_PREVIEW:
								stateOperation(Op_StopPreview, null);
								break;

							case MSG_CLOSE_CAMERA:
								stateOperation(Op_CloseCamera, msg.obj);
								break;

							default:
								super.dispatchMessage(msg);
								break;
						}
					}
				};

				// Post any transitions which may have occurred while the handler
				// was being created
				CameraMessage pending;
				// Drains the queue into the new handler in arrival order while the semaphore is
				// still held, so later posts cannot overtake these.
				while ((pending = mPendingQueue.poll()) != null)
				{
					Message msg = mHandler.obtainMessage(pending.mMsgId, pending.mData);
					msg.sendToTarget();
				}
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			finally
			{
				mHandlerSemaphore.release();
			}
		}

		// Called exclusively on the thread associated with the mHandler
		// Internal state machine for the thread
		private void stateOperation(int op, @Nullable Object data)
		{
			// Records whether an open succeeded or a close was taken on; the check at the end uses
			// it to decide whether a close caller still needs its semaphore released.
			boolean handled = false;
			// Operations not listed for the current state are dropped without notice; for example
			// a start preview while Closed does nothing, so an open must be requested first.
			switch (mState)
			{
				case State_Closed:
					switch (op)
					{
						case Op_OpenCamera:
							// A failed open leaves the state Closed, so a later open can try
							// again.
							if (data == null) break;
							OpenCameraData open = (OpenCameraData)data;
							handled = mWrapper.internalOpenCamera(open.activity, open.surfaceTexture, open.width, open.height, open.surface, open.rotation, open.handler);
							if (handled) mState = State_Open;
							break;

						// While closed, internalSetTorch records the request; with no camera,
						// commitCameraParameter leaves it pending, and internalStartPreview
						// applies it once a preview starts.
						case Op_SetTorch:
							if (data == null) break;
							mWrapper.internalSetTorch((boolean) data);
							break;

						default:
							break;
					}
					break;

				case State_Open:
					switch (op)
					{
						case Op_StartPreview:
							mWrapper.internalStartPreview();
							// The state moves to Started even if internalStartPreview caught a
							// runtime exception; only mPreviewing shows whether the preview really
							// runs.
							mState = State_Started;
							break;

						case Op_SetTorch:
							if (data == null) break;
							mWrapper.internalSetTorch((boolean) data);
							break;

						case Op_SetRotation:
							if (data == null) break;
							RotationData rotData = (RotationData) data;
							mWrapper.internalSetRotationToMatchScreen(rotData.activity, rotData.width, rotData.height, rotData.rotation);
							break;

						// A close is acted on only from Open. handled is set here, so the fallback
						// below does not release the semaphore; internalClose releases it when it
						// releases a camera.
						case Op_CloseCamera:
							if (data == null) break;
							Semaphore opComplete = (Semaphore)data;
							mWrapper.internalClose(opComplete);
							mState = State_Closed;
							handled = true;
							break;

						default:
							break;
					}
					break;

				case State_Started:
					switch (op)
					{
						// Buffer configuration needs a running preview, so it is accepted only in
						// Started.
						case Op_Configure:
							mWrapper.internalConfigureCameraBuffers();
							break;

						// Returns to Open so the preview can be started again without reopening
						// the camera.
						case Op_StopPreview:
							mWrapper.internalStopPreview();
							mState = State_Open;
							break;

						case Op_SetTorch:
							if (data == null) break;
							mWrapper.internalSetTorch((boolean) data);
							break;

						case Op_StartAF:
							mWrapper.internalTriggerAutoFocus();
							break;

						case Op_CenterAF:
							mWrapper.internalTriggerCenterFocus();
							break;

						case Op_SetRotation:
							if (data == null) break;
							RotationData rotData = (RotationData) data;
							mWrapper.internalSetRotationToMatchScreen(rotData.activity, rotData.width, rotData.height, rotData.rotation);
							break;

						default:
							break;
					}
					break;
			}
			// An unhandled close still releases the caller's semaphore so close() returns; for
			// example a close while Closed falls through the default case and ends here.
			if (!handled)
			{
				if (op == Op_CloseCamera)
				{
					Semaphore opComplete = (Semaphore) data;
					if (opComplete != null) opComplete.release();
				}
			}
		}

		// Posts a message to the Handler if the Handler was available, else posts
		// the message to a pending queue which will be dequeued and posted to the
		// Handler the thread's OnLooperPrepared callback when it is available
		private void postMessageToHandler(int msgId, Object data)
		{
			// A wait on the semaphore that is interrupted only prints the exception, and the
			// request is not posted.
			try
			{
				mHandlerSemaphore.acquire();
				if (mHandler != null)
				{
					Message msg = mHandler.obtainMessage(msgId, data);
					msg.sendToTarget();
				}
				else
				{
					mPendingQueue.add(new CameraMessage(msgId, data));
				}
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			finally
			{
				mHandlerSemaphore.release();
			}
		}

		// Public accessors for the worker thread messages
		void startPreview()
		{
			postMessageToHandler(MSG_START_PREVIEW, null);
		}

		void stopPreview()
		{
			postMessageToHandler(MSG_STOP_PREVIEW, null);
		}

		void configureCameraBuffers()
		{
			postMessageToHandler(MSG_CONFIGURE_BUFS, null);
		}

		/**
		 * Drops queued start preview and open requests first so they cannot run after this close.
		 * Before the handler exists, removeMessages throws NullPointerException, which is caught,
		 * and the close joins the pending queue.
		 */
		void close(Semaphore opComplete)
		{
			try
			{
				mHandler.removeMessages(MSG_START_PREVIEW);
				mHandler.removeMessages(MSG_OPEN_CAMERA);
			}
			catch (NullPointerException e)
			{
				e.printStackTrace();
			}
			postMessageToHandler(MSG_CLOSE_CAMERA, opComplete);
		}

		void open(OpenCameraData data)
		{
			postMessageToHandler(MSG_OPEN_CAMERA, data);
		}

		void setRotationToMatchScreen(RotationData data)
		{
			postMessageToHandler(MSG_SET_ROTATION, data);
		}

		void triggerAutoFocus()
		{
			postMessageToHandler(MSG_START_NORMAL_AF, null);
		}

		void triggerCenterFocus()
		{
			postMessageToHandler(MSG_START_CENTER_FOCUS, null);
		}

		void setTorch(boolean state)
		{
			// The boolean is boxed into Message.obj and unboxed by the cast in stateOperation.
			postMessageToHandler(MSG_SET_TORCH, state);
		}
	}

	/**
	 * A request held in mPendingQueue until the worker's handler exists.
	 */
	private class CameraMessage
	{
		final int mMsgId;
		final Object mData;

		CameraMessage(int msgId, Object data)
		{
			mMsgId = msgId;
			mData = data;
		}
	}

	//Worker thread data
	private Camera                        mCamera;
	/**
	 * True only between a successful camera startPreview and internalStopPreview; it prevents a
	 * second start and stops buffer setup when no preview is running.
	 */
	private boolean                       mPreviewing;
	/**
	 * Cached camera parameters, refreshed by internalGetParameters and after each applied change,
	 * and null after a close. The getters read this cache so they avoid a getParameters call.
	 */
	private Camera.Parameters             mCameraParams;
	private final PreviewCallback         mPreviewCallback;
	private static ViewGroup              mSurfaceViewGroup;

	// Use create() / get() to get the singleton object
	private CameraWrapper()
	{
		mCamera = null;
		mPreviewing = false;
		mPreviewCallback = new PreviewCallback();
		mFocusState = CameraWrapperBase.FocusState.Focused;

		//Start the worker thread which services camera I/O
		mCameraThread = new CameraWorkerThread(this);
		// The thread starts here, but its handler exists only after onLooperPrepared has run, and
		// requests made before then wait in the pending queue.
		mCameraThread.start();
	}

	/**
	 * Returns the instance stored by create() without creating one.
	 */
	public static CameraWrapper get()
	{
		return (CameraWrapper)mThis;
	}

	public static CameraWrapper create(Context context)
	{
		// Creates the instance on the first call and returns that same instance on later calls.
		if(mThis == null)
		{
			mThis = new CameraWrapper();
		}
		return (CameraWrapper)mThis;
	}

	@Override
	public int getOrientation()
	{
		return mCurrentCameraOrientation;
	}

	@Override
	public int getSensorToDeviceRotation(int deviceRotation)
	{
		// Always reports 0, whatever the device rotation.
		return 0;
	}

	@Override
	protected boolean isCamera2WrapperObject()
	{
		return false;
	}

	@Override
	public int getPreviewFormat()
	{
		// Reads the live parameters from the open camera rather than the cache, so mCamera must be
		// non-null.
		return mCamera.getParameters().getPreviewFormat();
	}

	/**
	 * Torch counts as supported only if the flash modes include torch and TorchBlacklist then
	 * accepts the device model. A null mode list, or any exception while reading it, counts as
	 * unsupported.
	 */
	private boolean isTorchSupported(Camera.Parameters params)
	{
		boolean result = false;
		Log.v(TAG, "CT: internalIsTorchSupported");
		try
		{
			List<String> flashModes = params.getSupportedFlashModes();
			if ((flashModes == null) || !flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH))
			{
				return result;
			}
		}
		catch (Exception e)
		{
			// assume not supported
			return result;
		}
		result = TorchBlacklist.isSupported(Build.MODEL);
		return result;
	}

	@Override
	public boolean isTorchSupported()
	{
		// Once an open has read the capabilities, that stored answer is returned. Before then the
		// answer is worked out from the cached parameters if there are any, and is otherwise
		// false.
		boolean result = mCapTorchSupported;
		if (!mCameraCapabilitiesAvailable && (mCameraParams != null))
			result = isTorchSupported(mCameraParams);
		return result;
	}

	@Override
	@SuppressLint("MissingPermission")
	@RequiresPermission("android.permission.CAMERA")
	public boolean startPreview()
	{
		// Returns true as soon as the request is queued. The preview starts later on the worker
		// thread, and a failure there is reported through mUIHandler, not through this result.
		mCameraThread.startPreview();
		return true;
	}

	@Override
	@RequiresPermission("android.permission.CAMERA")
	public void stopPreview()
	{
		mCameraThread.stopPreview();
	}

	@RequiresPermission("android.permission.CAMERA")
	public void configureCameraBuffers() {
		mCameraThread.configureCameraBuffers();
	}
	
	@Override
	@RequiresPermission("android.permission.CAMERA")
	public void close(String caller)
	{
		// Starts with no permits, so the acquire below blocks until the worker thread releases it.
		Semaphore opComplete = new Semaphore(0);
		mCameraThread.close(opComplete);

		//Wait for the close command to complete
		try
		{
			opComplete.acquire();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		Log.i(TAG, "Wait for close complete");
	}

	@RequiresPermission("android.permission.CAMERA")
	public void open(Activity activity, SurfaceTexture surfaceTexture, int width, int height, ViewGroup surface, int rotation, Handler handler)
	{
		// The open is asynchronous: failures come back as UI_MSG_ codes on the given handler, and
		// success is announced to the registered CameraNotify listeners.
		OpenCameraData data = new OpenCameraData();
		data.activity = activity;
		data.surfaceTexture = surfaceTexture;
		data.width = width;
		data.height = height;
		data.surface = surface;
		data.rotation = rotation;
		data.handler = handler;

		mCameraThread.open(data);
	}

	@RequiresPermission("android.permission.CAMERA")
	public void setRotationToMatchScreen(Activity activity, int width, int height, int rotation)
	{
		RotationData data = new RotationData();
		data.activity = activity;
		data.width = width;
		data.height = height;
		data.rotation = rotation;

		mCameraThread.setRotationToMatchScreen(data);
	}

	@Override
	@RequiresPermission("android.permission.CAMERA")
	public void triggerAutoFocus()
	{
		mCameraThread.triggerAutoFocus();
	}

	//Causes an autofocus to occur, in the center of the screen
	//This should cause a re-found of the center of the field of view
	@Override
	@RequiresPermission("android.permission.CAMERA")
	public void triggerCenterFocus()
	{
		mCameraThread.triggerCenterFocus();
	}

	@Override
	@RequiresPermission("android.permission.CAMERA")
	public void setTorch(boolean state)
	{
		mCameraThread.setTorch(state);
	}

	@Override
	@SuppressLint("MissingPermission") // uses cached parameters
	@RequiresPermission("android.permission.CAMERA")
	public boolean isTorchOn()
	{
		boolean result = false;
		try
		{
			// Answers from the cached parameters without querying the camera;
			// commitCameraParameter updates that cache after a successful torch change. A null
			// cache, or a null or empty flash mode, means off.
			if (mCameraParams != null)
			{
				String flash = mCameraParams.getFlashMode();
				if ((flash == null) || flash.isEmpty())
					result = false;
				else
				{
					int res = flash.compareToIgnoreCase(Camera.Parameters.FLASH_MODE_TORCH);
					if (res == 0)
						result = true;
					else
						result = false;
				}
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "CameraWrapper.IsTorchOn", e);
			result = false;
		}
		return result;
	}

	@SuppressLint("MissingPermission") // uses cached parameters
	@RequiresPermission("android.permission.CAMERA")
	public Camera.Parameters getCachedParameters()
	{
		return mCameraParams;
	}

	@SuppressLint("MissingPermission") // uses cached parameters
	@RequiresPermission("android.permission.CAMERA")
	public Camera.Size getPreviewSize()
	{
		// Comes from the cached parameters, which are null after the camera is closed.
		return mCameraParams.getPreviewSize();
	}


	@Override
	public @Nullable Point getPreviewSizeAsPoint() {
		// Null while the cache is empty, as it is after internalClose.
		return mCameraParams == null ? null : new Point(mCameraParams.getPreviewSize().width, mCameraParams.getPreviewSize().height);
	}

	// Sets the camera display orientation from the sensor orientation
	@WorkerThread
	private void internalSetRotationToMatchScreen(Activity activity, int width, int height, int rotation)
	{
	    if (mCamera != null)
	    {
	    	Log.v(TAG, "CT: internalSetRotationToMatchScreen");
	    	// degrees stays 0, so the result depends only on camera 0's sensor orientation: a
	    	// sensor at 90 gives (90 - 0 + 360) % 360 = 90.
	    	int degrees = 0;
	    	
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(0, info);
			int finalCameraRotation = (info.orientation - degrees + 360) % 360;
	
			//Check to see if the rotation has changed
			if ((mCurrentCameraOrientation == -1) || (finalCameraRotation != mCurrentCameraOrientation))
			{
		        mCamera.setDisplayOrientation(finalCameraRotation);
				mCurrentCameraOrientation = finalCameraRotation;
			}
	    }
	}

	@WorkerThread
	private void commitCameraParameter()
	{
		Log.v(TAG, "CT: commitCameraParameters");
		// The pending flag is read once, so this whole pass acts on one value.
		boolean torchPending = mTorchPending;
 		try
		{
			if (torchPending && (mCamera != null))
			{
				// Fetches fresh parameters rather than the cache, so only the flash mode differs
				// from what the camera currently holds.
				Camera.Parameters cameraParams = internalGetParameters();
				if (cameraParams != null)
				{
					if (mSetTorchMode)
					{
						Log.v(TAG, "Setting flash mode to FLASH_MODE_TORCH");
						cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
					}
					else
					{
						Log.v(TAG, "Setting flash mode to FLASH_MODE_OFF");
						cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
					}

					mCamera.cancelAutoFocus();
					mCamera.setParameters(cameraParams);
					// Tell UI Thread to update state accordingly
					if (mUIHandler != null)
						mUIHandler.sendEmptyMessage(UI_MSG_TORCH_SUCCESS);

					// Camera state doesn't match internal state of mSetTorchMode until this succeeds.
					mTorchPending = false;

					mCameraParams = cameraParams;
				}
			}
		}
		catch(RuntimeException e)
		{
			// On failure mTorchPending stays true, so the next internalStartPreview retries the
			// change, unless a stop preview clears it first.
			Log.e(TAG,"Failed to set camera parameters");
			e.printStackTrace();

		}
	}
		
	
	/**
	 * Uses the package manager's any-camera feature, which is not limited to the back camera.
	 */
	private static boolean thereIsCamera(Context context)
	{
		return context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA_ANY);
	}

	// Opens the camera and applies the configuration settings to it.
	@WorkerThread
	private boolean internalOpenCamera(Activity activity, SurfaceTexture surfaceTexture, int width, int height, ViewGroup surface, int rotation, Handler handler)
	{
		boolean result = true;
		// Stored even when the open then fails or the camera is already open.
		mSurfaceViewGroup = surface;
		
	    // An already open camera is left as it is and the method still returns true, which moves
	    // the state machine to Open.
	    if (mCamera != null)
	    {
		    Log.e(TAG, "Attempting to open camera that is already open.");
	    }
	    else
	    {
	    	mUIHandler = null;
			try
			{
				if (thereIsCamera(CameraInitProvider.getAppContext()))
				{
					// Sometimes there is a delay as the camera is acquired, so try repeatedly
					for (int i = 0; i < 3; i++)
					{
						try
						{
							// Camera 0 is opened on this worker thread, which has a Looper, so the
							// camera delivers its callbacks, onAutoFocus included, on this thread.
							// Up to three attempts are made, each failure followed by a one-second
							// sleep, so a camera that never opens costs about three seconds before
							// the failure is reported.
							mCamera = Camera.open(0);
						} catch (Exception ignored) {}
						if (mCamera != null) break;
				
						try
						{
							Thread.sleep(1000); // Thread Sleep 1000 = 1 second
						} catch (InterruptedException ignored) {}
					}
				}
				
				// Sends the failure to the catch below, which reports
				// UI_MSG_NO_CAMERA_EXCEPTION through the caller's handler, also when the device
				// reports no camera at all.
				if (mCamera == null) throw new RuntimeException();
			} catch (RuntimeException e)
			{
		        Log.e(TAG,"Couldn't acquire camera");
			    mCapTorchSupported = false;
			    // The failure is reported through the caller's handler, which must therefore be
			    // non-null; returning false keeps the state Closed.
			    Message msg = handler.obtainMessage(UI_MSG_NO_CAMERA_EXCEPTION);
			    msg.sendToTarget();
			    return false;
			}
			
			// Configure the camera parameters and then send those settings to the camera
			Camera.Parameters params = mCameraHelperObject.configureCamera(0, mCamera.getParameters());
            // set focus mode to continuous (auto) if they support it
            if(isFocusModeSupported(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
            {
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
			// The pixel format info supplies bitsPerPixel, which internalConfigureCameraBuffers
			// uses to size its frame buffers.
			mPixelFormat = new PixelFormat();
			PixelFormat.getPixelFormatInfo(params.getPreviewFormat(), mPixelFormat);

			mCamera.setParameters(params);

			try
			{
				// The denoise key goes in a second setParameters inside its own try, so a device
				// that rejects it keeps the parameters set just above.
				params.set("denoise", "denoise-off");
				mCamera.setParameters(params);
			}
			catch(Throwable t)
			{
				Log.e(TAG, "Exception while setting denoise parameter, ignoring the exception & continuing", t);
			}
		
			// Sets the screen orientation if it hasn't been set yet
			internalSetRotationToMatchScreen(activity, width, height, rotation);
			
			// Attach the preview texture to the camera
			try
			{
				mCamera.stopPreview();
				mCamera.setPreviewTexture(surfaceTexture);
			}
			catch (IOException e)
			{	            
				// The surface we were trying to set this to is now not the
				// current one, so this was not an error. Just move on.
				if (isCurrentTexture(surfaceTexture))
		        {
					Message msg = handler.obtainMessage(UI_MSG_CAMERA_IO_EXCEPTION);
					msg.sendToTarget();
					if(mCameraHelperObject != null)
						mCameraHelperObject.onError(CameraHelper.CameraError.Error_IO_Exception);
					e.printStackTrace();
		        }
		        else	        
			        Log.v(TAG, "********* texture doesn't match");
				// The open failed, so the camera is released here: the state stays Closed, where
				// a close does not reach it, and the next open starts afresh.
				internalClose(new Semaphore(0));
				return false;
			}

			// Retain those preview properties for later if other code needs to
			// look them up
			params = internalGetParameters();
			// Parameters are read again after setParameters, so the cached format and size are the
			// values the camera reports as current.
			mPreviewFormat = params.getPreviewFormat();
			mPreviewSize = params.getPreviewSize();
            // Both capability checks run while mCamera is set, so isFocusModeSupported can query
            // the camera.
            mCapAutoFocusSupported = isAutoFocusSupported();
            mCapTorchSupported = isTorchSupported(params);
            mCameraCapabilitiesAvailable = true;
			// populated mCameraParams so we can implement isTorchOn() without
			// incurring getParameters() overhead every call
			mCameraParams = params;

			// Alert external, registered listeners that the camera is
			// available.
			for (CameraNotify notify : mCameraListeners)
			{
				try
				{
					// An exception from one listener is swallowed, so the remaining listeners are
					// still notified and the open still succeeds.
					notify.onCameraAvailable();
				}
				catch (Exception e)
				{
					// don't let loose crashes
				}
			}
	    }
	    return result;
	}

	@WorkerThread
	private void internalClose(@NonNull Semaphore opComplete)
	{
		if (mCamera != null)
		{
			try
			{
				// A failure while cancelling autofocus is only printed, so the release below still
				// happens.
				mCamera.cancelAutoFocus();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			mCamera.release();
			mCamera = null;
			mSurfaceViewGroup = null;
			// Resetting to -1 makes the next open apply the display orientation again even if it
			// has not changed.
			mCurrentCameraOrientation = -1;
			mCameraParams = null;
			// Lets the caller blocked in close() continue only after the camera has been released.
			opComplete.release();
		}
		else
			Log.v(TAG,"Camera is already closed");
	}

	@WorkerThread
	private void internalStartPreview()
	{
		if (mCamera != null && !mPreviewing)
		{
			try
			{
				// A torch request made before the preview started is applied right after it
				// starts.
				mCamera.startPreview();
				mPreviewing = true;
				if (mTorchPending) commitCameraParameter();
			}
			catch (RuntimeException e)
			{
				// When mUIHandler is null the failure is only printed.
				if (mUIHandler != null)
				{
					Message msg = mUIHandler.obtainMessage(UI_MSG_CAMERA_RUNTIME_EXCEPTION);
					msg.sendToTarget();
				}
				e.printStackTrace();
			}
		}
	}

	@WorkerThread
	private void internalConfigureCameraBuffers()
	{
		//Configure the input callback
		//This function should only be called once during any given preview session
		//and after the preview has been started. The input buffers are sized based on the
		//camera preview size
		if (mCamera != null && mPreviewing)
		{
			mPreviewCallback.setPreviewData(mPreviewFormat, mPreviewSize);
			// Frame size in bytes: a 640x480 preview in NV21, which has 12 bits per pixel, gives
			// 640 * 480 * 12 / 8 = 460800 bytes per buffer.
			int     bufSize = mPreviewSize.width * mPreviewSize.height * mPixelFormat.bitsPerPixel / 8;
			boolean   added = false;
			// Each allocation is tried on its own; one that runs out of memory triggers a garbage
			// collection and is skipped instead of stopping the loop.
			for (int i      = 0; i < CAM_BUFFERS; i++)
			{
				byte[] buffer = null;
				try
				{
					buffer = new byte[bufSize];
				}
				catch (OutOfMemoryError e)
				{
					System.gc();
				}

				if (buffer != null)
				{
					mCamera.addCallbackBuffer(buffer);
					added = true;
				}
			}

			// With at least one buffer queued, frames arrive through the buffered callback. If
			// none could be allocated, the plain callback is used, which has the camera allocate a
			// buffer for each frame.
			if (added)
				mCamera.setPreviewCallbackWithBuffer(mPreviewCallback);
			else
				mCamera.setPreviewCallback(mPreviewCallback);
		}
	}

	@WorkerThread
	private void internalStopPreview()
	{
		if (mCamera != null && mPreviewing)
		{
			try
			{
				// Autofocus is cancelled before the preview stops; any exception from the cancel
				// is ignored.
				mCamera.cancelAutoFocus();
			}
			catch (Exception e)
			{
				Log.v(TAG, "Caught exception while stopping auto-focus. Ignoring it and moving on.");
			}
			mCamera.stopPreview();
			// Clears the frame callback, so buffers must be configured again after the next start.
			mCamera.setPreviewCallback(null);
			mPreviewing = false;
			// Torch state is dropped on stop, so a later start does not reapply a torch request
			// made before this stop.
			mSetTorchMode = false;
			mTorchPending = false;
		}
	}

	@WorkerThread
	private Camera.Parameters internalGetParameters()
	{
		try
		{
			if (mCamera != null)
			{
				// Each successful read also refreshes the cache; an exception or a closed camera
				// both give null.
				mCameraParams = mCamera.getParameters();
				return mCameraParams;
			}
		}
		catch (Exception e)
		{
		}
		return null;
	}

	@WorkerThread
	private void internalSetTorch(boolean state)
	{
		// The request is recorded before the commit, so with no camera or a failed commit it stays
		// pending for internalStartPreview.
		mSetTorchMode = state;
		mTorchPending = true;
		commitCameraParameter();
	}

	@WorkerThread
	private boolean isAutoFocusSupported()
	{
		return isFocusModeSupported(Camera.Parameters.FOCUS_MODE_AUTO);
	}
	
	// returns true if the device supports the passed focus mode
	@WorkerThread
	private boolean isFocusModeSupported(@NonNull String focusMode)
	{
		boolean result = false;
		try
		{
			if (mCamera != null)
			{
				Camera.Parameters cameraParams = internalGetParameters();
				if (cameraParams != null)
				{
					List<String> focusModes = cameraParams.getSupportedFocusModes();
					// A null or empty list means no focus mode counts as supported.
					if ((focusModes != null) && (focusModes.size() > 0))
					{
						result = focusModes.contains(focusMode);
					}
				}
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "CameraWrapper.isFocusModeSupported", e);
			result = false;
		}
		return result;
		
	}

	// Triggers autofocus
	@WorkerThread
	private void internalTriggerAutoFocus()
	{
		try
		{
			// mCapAutoFocusSupported is set during an open, so before the first successful open
			// autofocus requests do nothing.
			if (mCapAutoFocusSupported)
			{
				if (mCamera != null)
				{
					// Cancelling first ends any focus run still in progress before a new one
					// starts with this object as callback.
					mCamera.cancelAutoFocus();
					mCamera.autoFocus(this);
				}
			}
		}
		catch (Exception e)
		{
			Log.e(TAG,"CameraWrapper.TriggerAutoFocus",e);
		}
	}

	//Causes an autofocus to occur, in the center of the screen
	//This should cause a re-found of the center of the field of view
	@WorkerThread
	private void internalTriggerCenterFocus()
	{
		try
		{
			if (mCapAutoFocusSupported)
			{
				if (mCamera != null)
				{
					mCamera.cancelAutoFocus();
					mCenterFocusTriggered  = true;
					// Saves the current focus mode from fresh parameters, so onAutoFocus can
					// restore it once the centered run ends.
					mCameraParams          = mCamera.getParameters();
					mLastFocusMode         = mCameraParams.getFocusMode();

					// Switches to plain auto focus for one run; internalSetFocusMode leaves the
					// mode unchanged if the device lacks it.
					internalSetFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    mCamera.autoFocus(this);
				}
			}
		}
		catch (Exception e)
		{
			Log.e(TAG,"CameraWrapper.TriggerAutoFocus",e);
		}
	}

	// Called when auto focus is complete. If a center focus was just completed,
	// the previous focus mode is restored and autofocus is restarted.
	@Override
	@WorkerThread
	public void onAutoFocus(boolean success, Camera camera)
	{
		try
		{
			if (mCamera != null)
			{
				Log.v(TAG, "onAutoFocus, result: " + success);

				mCamera.cancelAutoFocus();
				 // The flag is cleared before autofocus restarts, so the next completion only
				 // cancels and does not restore or restart again. For example, if continuous
				 // picture was saved, the mode returns to it and one more autoFocus run is
				 // started.
				 if (mCenterFocusTriggered)
				 {
					 mCenterFocusTriggered = false;

					 internalSetFocusMode(mLastFocusMode);

					 mCamera.autoFocus(this);
				 }
			}
		}
		catch (Exception e)
		{
			Log.e(TAG,"CameraWrapper.onAutoFocus",e);
		}
	}

	// sets the camera's focus mode
	@WorkerThread
	private void internalSetFocusMode(@NonNull String newFocusMode)
	{
		try
		{
			// Support is checked first, so an unsupported mode leaves the camera as it is; after a
			// successful change the cache holds the applied parameters.
			if (isFocusModeSupported(newFocusMode))
			{
			    if (mCamera != null)
			    {				    
					Camera.Parameters params = internalGetParameters();
					if (params != null)
					{
						params.setFocusMode(newFocusMode);
						mCamera.setParameters(params);
						mCameraParams = params;
					}
			    }
			}
		}
		catch (Exception e)
		{
			Log.e(TAG,"CameraWrapper.SetFocusMode",e);
		}
	}
}
