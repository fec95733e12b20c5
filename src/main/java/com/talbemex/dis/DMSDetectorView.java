package com.talbemex.dis;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talbemex.dis.interfaces.DISBaseListener;
import com.talbemex.dis.interfaces.DISErrorListener;
import com.talbemex.dis.interfaces.DISExtendedListener;
import com.talbemex.dis.interfaces.DISListener;
import com.talbemex.dis.interfaces.DISNotify;
import com.talbemex.dis.interfaces.DISReticleOffset;
import com.talbemex.dis.utils.DISErrorHandler;
import com.talbemex.dis.utils.KBWatcher;
import com.talbemex.dis.utils.PayloadEntry;
import com.talbemex.dis.views.DISReticuleDrawable;
import com.talbemex.dis.views.DISSpinnerView;
import com.talbemex.dis.views.ListeningIcon;
import com.talbemex.dis.views.RegionView;
import com.talbemex.dms.R;
import com.talbemex.dms.helpers.audiohelper.AudioHelper;
import com.talbemex.dms.helpers.audiohelper.VisualizationView;
import com.talbemex.dms.helpers.camerahelper.CameraHelper;
import com.talbemex.dms.helpers.camerahelper.CameraHelperAdaptive;
import com.talbemex.dms.helpers.camerahelper.CameraNotify;
import com.talbemex.dms.helpers.camerahelper.CameraSurfaceView;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.Manager;
import com.talbemex.dms.readers.ReadResult;
import com.talbemex.dms.readers.ReaderException;
import com.talbemex.dms.readers.ReaderOptions;
import com.talbemex.dms.readers.audio.AudioCaptureReader;
import com.talbemex.dms.readers.image.CaptureFormat;
import com.talbemex.dms.readers.image.VideoCaptureReader;
import com.talbemex.dms.resolver.ContentItem;
import com.talbemex.dms.resolver.ResolvedContent;
import com.talbemex.dms.resolver.Resolver;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implementation of a simplified Talbemex Detection SDK view.
 */
public class DMSDetectorView extends LinearLayout implements View.OnTouchListener {

    private static final String TAG = "DMSDetectorView"; ///< Tag label used for log file entries

    /** Error codes used in DISErrorListener
     */
    public enum DISError {
        NoCamera,                  ///< Camera permission was granted but no camera was found on the device
        Unexpected_Camera_Error,   ///< A camera error was thrown unexpectedly
        Default_Credentials,       ///< API credentials need to be updated
        Invalid_Credentials,       ///< API credentials are incorrect
        Resolver_Service_Not_Available,  ///< Network could not make connection to resolver service
        Unsupported_Resolver,      ///< Resolver configuration not supported
        Network_Error,             ///< Network error
        Reader_Error,              ///< Reader error thrown for common errors not otherwise listed
        Capture_Error,             ///< Capture error thrown for unsupported formats or read types
        Already_Initialized,       ///< View was initialized multiple times
    }

    /**
     * The declaration order is used as an index into VisualizerLayout and must stay in step with
     * it.
     */
    private enum VisualizerType {
        None,                       ///< Show no visualization 
        Microphone,                 ///< Show a listening icon
        Waveform,                   ///< Show an audio wave form
    }

    /** Symbology bitmap constant that enables or disables all symbologies in a readerSymbology bitmap
     */
    public static final int All_Symbologies = 18419697;

    /** Symbology bitmap constant that enables or disables all local symbologies in a readerSymbology bitmap
     */
    public static final int All_Local_Symbologies = 18419697;

    /** Symbology bitmap constant that enables or disables all image symbologies in a readerSymbology bitmap
     */
    public static final int All_Image_Symbologies = 1642481;

    /** Symbology bitmap constant that enables or disables all local image symbologies in a readerSymbology bitmap
     */
    public static final int All_Local_Image_Symbologies = 1642481;

    /** Symbology bitmap constant that enables or disables all audio symbologies in a readerSymbology bitmap
     */
    public static final int All_Audio_Symbologies = 16777216;

	/**
	 * In milliseconds.
	 */
	public static final long PAYLOAD_TIMEOUT =		3000;				// 3 seconds

	// Position constants used internally
	private static final int Position_Offset_Below_Help = 4;	///< Index offset into VisualizerLocation for the below-help positions
	private static final int Position_Top = 2;	///< Visualizer locations below this value are at the top

    private static final int HANDLE_UPDATE_UI = 1;		///< internal handler message to update reticle and spinner visibility
    private static final int HANDLE_CYCLE_FADEIN = 101;	///< internal handler message to start fadein of help prompt text
    private static final int HANDLE_CYCLE_FADEOUT = 102; ///< internal handler message to start fadeout of help prompt text
    private static final long PROMPT_DELAY = 6000;	///< Pause between help prompts
    private static final long PROMPT_FADE = 250;	///< help prompt text fade transition duration

    // default help prompt text
	private static final List<Integer> mPromptsFlash = Arrays.asList(R.string.prompt_distance, R.string.prompt_light, R.string.prompt_focus);

    /**
     * Indexed by VisualizerType ordinal, so the entry order must match the enum order: None,
     * Microphone, Waveform.
     */
    private static final int[] VisualizerLayout = {
		0, 			// no view
        R.layout.visualizer_mic,		// VisualizerType.Microphone
        R.layout.visualizer_waveform,  // VisualizerType.Waveform
    };

	@SuppressLint("RtlHardcoded")
	private static final int[][] VisualizerLocation = {
		{RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.ALIGN_PARENT_LEFT},	// top left
		{RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.ALIGN_PARENT_RIGHT},	// top right
		{RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.ALIGN_PARENT_LEFT}, // bottom left
		{RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.ALIGN_PARENT_RIGHT},// bottom right
        {RelativeLayout.ALIGN_PARENT_LEFT},		// below help, left
        {RelativeLayout.ALIGN_PARENT_RIGHT},	// below help, right
	};

	// limits for the vertical aiming reticle offset
    private static final int Max_Reticle_Offset = 25;
    private static final int Min_Reticle_Offset = -25;

    private UIHandler mHandler = new UIHandler(this);  ///< Handler used for show/hide transitions
    private CameraHelper mCameraHelper = null;  ///< Internal helper for Camera access
    private AudioHelper mAudioHelper = null; ///< Internal helper for Audio access
    private AudioCaptureReader mAudioReader = null; ///< Internal instance of DMS SDK audio reader
    private VideoCaptureReader mVideoReader = null; ///< Internal instance of DMS SDK image reader
	private Resolver mResolver = null; ///< Internal reference to resolver
	/**
	 * Read when initialize runs, so changing it later has no effect until the next initialize.
	 */
	private boolean mImageOnly;  ///< Set flag to limit to image decoding, skipping audio even if not otherwise disabled

    private CameraSurfaceView mSurfaceView = null;  ///< Internal view for preview, part of view heirarchy
    private FrameLayout mFrameLayout = null;        ///< Internal view for supported overlays, part of view heirarchy

	private DISBaseListener        mAppListener = null;	///< Reference to application callback (may be DISListener or DISExtendedListener)
	private DISNotify               mAppNotify = null;	///< Reference to application callback
	private DISSpinnerView       mSpinner = null;	///< Reference to spinner view for progress handling
    private boolean                   mSpinnerVisible = false;	///< Spinner visibility state
    private View                   mCrosshairView = null;	///< Reference to optionally supplied aiming view
    private boolean                   mCrosshairVisible = true;	///< Aiming view visibility state

	private boolean mShowCameraPrompts;	///< Show help prompts over camera preview (uses setting from XML ui layout file)
	private boolean mResolverUseLabs;	///< Use the labs resolver instead of the public resolver
	private String mResolverURL;	///< Specify exact URL instead of use of prop/labs URLs
    private boolean mAllowTapFocus;		///< Apply tap to focus behavior
    private boolean mShowDetectRegion;	///< Show detection region overlay
	private int mAimingViewOffset;	///< Reticle offset for all cases
	private String mResolverUsername;	///< Passed to resolver credentials
	private String mResolverPassword;	///< Passed to resolver credentials

	private ListeningIcon mMicrophone = null;	///< Microphone animation view
	/**
	 * Coordinates are normalized to 0.0..1.0, so this covers the whole frame.
	 */
	private RectF mDetectRegion = new RectF(0.0f, 0.0f, 1.0f, 1.0f);   ///< Image detection region, whole frame by default
	private RegionView mRegionView = null;  ///< Detection region view

	private TextView mCameraText = null;	///< Camera help prompts

    private boolean mDetectionEnabled = true;      ///< True using default behavior, call setDetectionEnabled to change
	private boolean mSdkInitialized = false;

    private VisualizerType mVisualizerType;     ///< Set based on Visualizer constants chosen in layout editor
	private List<Integer> mTextPrompts = mPromptsFlash;	///< Help prompts cycled over the camera preview
	private KBWatcher mWatcher;						///< Internal reference to camera-settings KB watcher

	private PayloadEntry mLastAudioPayload;	///< payload cache for use in managing re-detection of payloads
	private PayloadEntry mLastImagePayload;	///< payload cache for use in managing re-detection of payloads

	/**
	 * Index into mTextPrompts. It may equal the list size after setHelpPromptText, so readers wrap
	 * it before use.
	 */
	private int mCurrentPrompt = 0;

    /**
     * Default constructor for DMSDetectorView
     * <p>
     * Use proguard config similar to the following to maintain direct access to this constructor
     * if minifying with proguard:
     *
     * -keep class com.talbemex.dis.DMSDetectorView {public <init>(android.content.Context, android.util.AttributeSet);}
     *
     * @param context Reference to view's activity
     * @param attrs XML "view" entry attributes
     */
	@SuppressLint("MissingPermission")
	@RequiresPermission(android.Manifest.permission.CAMERA)
	public DMSDetectorView(@NonNull final Context context, AttributeSet attrs) {
		super(context, attrs);

        DISErrorHandler.create(context);

		// retrieve customizable attributes (and set defaults as needed) from layout editor / given attrs
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.DMSDetectorView, 0, 0);
		int visualizerLocation;
		boolean visualizerBelowHelp;
        int crossHairViewId;

        try {
            mImageOnly = a.getBoolean(R.styleable.DMSDetectorView_imageOnly, false);
			visualizerLocation = a.getInteger(R.styleable.DMSDetectorView_visualizerLocation, 0);
			visualizerBelowHelp = a.getBoolean(R.styleable.DMSDetectorView_visualizerBelowHelp, false);
			mShowCameraPrompts = a.getBoolean(R.styleable.DMSDetectorView_showHelpPrompts, false);
			mResolverUseLabs = a.getBoolean(R.styleable.DMSDetectorView_useLabsResolver, false);
            mAllowTapFocus = a.getBoolean(R.styleable.DMSDetectorView_enableTapToFocus, true);
            mShowDetectRegion = a.getBoolean(R.styleable.DMSDetectorView_showDetectRegion, false);
            crossHairViewId = a.getResourceId(R.styleable.DMSDetectorView_aimingView, 0);
			// Read raw here and clamped below to -25..25, so a layout value of 40 becomes 25.
			mAimingViewOffset = a.getInteger(R.styleable.DMSDetectorView_centerOffsetVertical, 0);

			// Placing the visualizer below the help text only makes sense when help prompts are
			// shown, so the flag is dropped otherwise.
			if (visualizerBelowHelp && !mShowCameraPrompts)
				visualizerBelowHelp = false;
			// Only the two top positions (0 and 1) can move below the help text. Adding 4 maps 0
			// to 4 (below help, left) and 1 to 5 (below help, right); bottom positions are never
			// shifted.
			if (visualizerLocation < Position_Top && visualizerBelowHelp)
				visualizerLocation += Position_Offset_Below_Help;

			// clamp mAimingViewOffset to the supported range
			if (mAimingViewOffset > Max_Reticle_Offset)
				mAimingViewOffset = Max_Reticle_Offset;
			else if (mAimingViewOffset < Min_Reticle_Offset)
				mAimingViewOffset = Min_Reticle_Offset;

			int type = a.getInteger(R.styleable.DMSDetectorView_visualizerType, 0);
			switch (type) {
				// Default falls through to case 0, so any unrecognised attribute value means no
				// visualizer.
				default:
				case 0:
					mVisualizerType = VisualizerType.None;
					break;

				case 1:
					mVisualizerType = VisualizerType.Microphone;
					break;

				case 2:
					mVisualizerType = VisualizerType.Waveform;
					break;
			}
        }
        finally {
            a.recycle();
        }

		setOrientation(VERTICAL);

		try {
			if (!isInEditMode()) {
				try {
					mCameraHelper = new CameraHelperAdaptive() {
						@Override
						public void onPreviewFrame(byte[] data, int width, int height) {
							// Frames keep arriving while detection is paused but are dropped here,
							// so the camera preview keeps running.
							try {                  // process using DMS SDK
								if (mVideoReader != null && mDetectionEnabled)
									mVideoReader.processImageFrame(data, width, height);
							} catch (ReaderException e) {
								e.printStackTrace();
							}
						}

						@Override
						public Camera.Parameters onConfigureCamera(int cameraID, Camera.Parameters parameters) {
							// apply the recommended camera parameters for detection
                            return Manager.getInstance().getRecommendedCameraParameters(cameraID, parameters);
						}

						@Override
						public String onConfigureCamera2(int cameraID, String parameters) {
							return Manager.getInstance().getRecommendedCamera2Parameters(cameraID, parameters);
						}

						@Override
						public Point onConfigureResolution(int cameraID) {
							return Manager.getInstance().getRecommendedResolution(cameraID);
						}

						@Override
						public void onError(CameraHelper.CameraError error) {
                            DISErrorHandler.get().raiseError(DISError.Unexpected_Camera_Error,
                                    R.string.error_dis_title_camera_exception_configuration,
                                    R.string.error_dis_text_camera_configuration_exception);
						}
					};
				} catch (SecurityException e) {
					e.printStackTrace();
				}
			}

            View layout = null;
			RelativeLayout promptView = null;

			LayoutInflater factory = LayoutInflater.from(context);

            // visualizerLocation indexes VisualizerLocation directly, so it must be 0 to 5 after
            // the below-help shift.
            boolean visualizerTop = VisualizerLocation[visualizerLocation][0] == RelativeLayout.ALIGN_PARENT_TOP;

			// create the main components identified in the xml layout editor
            mFrameLayout = new FrameLayout(context, attrs);
            // Height 0 with weight 0.4 lets this vertical LinearLayout size the frame from its
            // weight share instead of its content.
            mFrameLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 0.4f));

            mSurfaceView = new CameraSurfaceView(context, attrs);
            if (mSurfaceView != null) {
                mSurfaceView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                mSurfaceView.setKeepScreenOn(true);
            }

			// use the default reticle unless a custom aiming view layout is given
			if (crossHairViewId == 0) {
				mCrosshairView = new DISReticuleDrawable(context, attrs);
			} else
				mCrosshairView = factory.inflate(crossHairViewId, mFrameLayout, false);
			FrameLayout.LayoutParams fparams = new FrameLayout.LayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			mCrosshairView.setLayoutParams(fparams);
			mCrosshairView.setBackgroundColor(getResources().getColor(android.R.color.transparent));

			// Only aiming views that implement DISReticleOffset can take the vertical offset;
			// other custom views are left centred.
			if (mAimingViewOffset != 0 && mCrosshairView instanceof DISReticleOffset)
				((DISReticleOffset)mCrosshairView).setCenterOffset(mAimingViewOffset);

            mFrameLayout.addView(mSurfaceView);
            mFrameLayout.addView(mCrosshairView);

			if (mShowDetectRegion) {
				mRegionView = new RegionView(context, attrs);
				mRegionView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				mFrameLayout.addView(mRegionView);
			}

			// add overlay group
			if (mVisualizerType != VisualizerType.None || mShowCameraPrompts) {
                promptView = new RelativeLayout(context, attrs);
				promptView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            }

			// initialize the visualizer
			if (mVisualizerType != VisualizerType.None && promptView != null) {
				int index = mVisualizerType.ordinal();
				layout = factory.inflate(VisualizerLayout[index], promptView);

				// place visualizer as requested, aligning below help if necessary
				View visualizer = layout.findViewById(R.id.visualizer);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) visualizer.getLayoutParams();
				for (int rule : VisualizerLocation[visualizerLocation])
					params.addRule(rule);
				// place below help text, which currently only possible thru a few preset positions
				if (visualizerBelowHelp)
					params.addRule(RelativeLayout.BELOW, R.id.help_textview);
				visualizer.setLayoutParams(params);

				if (mVisualizerType == VisualizerType.Microphone) {
					mMicrophone = new ListeningIcon(context, layout, attrs, R.id.visualizer);
				}
			}

			// initialize the help prompt text over the camera preview
			if (mShowCameraPrompts) {
				View textview = factory.inflate(R.layout.help_prompts, promptView);
				mCameraText = (TextView) textview.findViewById(R.id.help_textview);

				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mCameraText.getLayoutParams();
				params.addRule(RelativeLayout.CENTER_HORIZONTAL);
				// place help below visualization if possible, otherwise place all the way at the top
				if (layout == null || !visualizerTop || visualizerBelowHelp)
					params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				else
					params.addRule(RelativeLayout.BELOW, R.id.visualizer);
				mCameraText.setLayoutParams(params);
			}

			// add the group of overlays to the frame
			if (promptView != null)
				mFrameLayout.addView(promptView);

			addView(mFrameLayout);

			mFrameLayout.setOnTouchListener(this);
				
			// watch the camera-settings KB file for a new version if necessary
			if (!isInEditMode())
				mWatcher = new KBWatcher(context, mSurfaceView);

			// add default border to allow visual separation from prior view
			ShapeDrawable bg = new ShapeDrawable(new RectShape());
			bg.getPaint().setColor(Color.BLACK);
			bg.getPaint().setStyle(Paint.Style.STROKE);
			bg.getPaint().setStrokeWidth(1);
			setBackgroundDrawable(bg);

			CameraNotify cameraListener = new CameraNotify() {
				@Override
				public void onCameraAvailable() {
					if(mAppNotify!=null){
						mAppNotify.onCameraAvailable();
					}
				}
			};
			// Notifications reach mAppNotify only if setNotifyListener was called; until then
			// camera availability is ignored.
			mCameraHelper.setCameraListener(cameraListener);

            // handle camera, crosshair and spinner initial states
            mSpinnerVisible = false;
            mCrosshairVisible = true;

		} catch (Exception e) {
			Log.e(TAG, "DISDropInView constructor", e);
		}
	}

    /**
     * Limit detection to image symbologies, skipping audio. Takes effect on the next initialize call.
     * @param imageOnly limit detection to images only, no audio
     */
	public void setImageOnly(boolean imageOnly) {
		mImageOnly = imageOnly;
	}

    /**
     * This method is required for use of any of the services or decoding methods of the SDK.
     * The reader options may be null.
     *
     * @param resolverUsername     User name for resolver access
     * @param resolverPassword     Password for resolver access
     * @param listener             Callback listener for events generated by this view
     * @param errorListener        Callback listener for errors
     * @param readerSymbologies    Bit map of symbologies to decode
     * @param readerOptions        Reader options object for finer control of reader behavior
     * @return Returns true if initialization succeeded and false otherwise
     */
	@RequiresPermission(allOf = {Manifest.permission.CAMERA, Manifest.permission.ACCESS_WIFI_STATE})
    public boolean initialize(@Nullable String resolverUsername, @Nullable String resolverPassword,
                              @NonNull DISBaseListener listener, @Nullable DISErrorListener errorListener,
                              int readerSymbologies, @Nullable ReaderOptions readerOptions) {
        boolean success = false;

        // A second call returns false and keeps the existing readers; uninitialize must run before
        // initializing again.
        if (mSdkInitialized) {
            DISErrorHandler disErrorHandler = DISErrorHandler.get();
            if (disErrorHandler.isInitialized()) {
                disErrorHandler.raiseError(DISError.Already_Initialized,
                        R.string.error_dis_title_already_initialized,
                        R.string.error_dis_text_already_initialized);
            }
            return success;
        }

        // The error listener is set first so errors raised during the rest of initialization reach
        // it.
        DISErrorHandler.get().setErrorListener(errorListener);

		// save for later use in resolver
		mResolverUsername = resolverUsername;
		mResolverPassword = resolverPassword;

        // Reported only when camera permission is granted, so a missing permission is not mistaken
        // for a missing camera.
        if(!deviceHasCamera() && CameraHelper.haveCameraPermission()){
            DISErrorHandler.get().raiseError(DISError.NoCamera,
                    R.string.error_dis_title_no_camera,
                    R.string.error_dis_text_no_camera);
        }

		// Any other listener type leaves the view uninitialized and returns false; no readers or
		// resolver are created.
		if (!(listener instanceof DISListener || listener instanceof DISExtendedListener))
			Log.e(TAG,"The Listener parameter must be either a DISListener or a DISExtendedListener");
		else {
			mAppListener = listener;	// required to send messages about our events

			// The bitmap is split by medium. All_Symbologies 18419697 is All_Image_Symbologies
			// 1642481 plus All_Audio_Symbologies 16777216, the audio bit alone.
			int imageSymbologies = readerSymbologies & DMSDetectorView.All_Image_Symbologies;
			int audioSymbologies = readerSymbologies & DMSDetectorView.All_Audio_Symbologies;
			if (mImageOnly)
				audioSymbologies = 0;	// audio is skipped in image-only mode

            // A zero image mask creates no video reader, so camera frames are never processed.
            if (imageSymbologies != 0) {
				try {
					mVideoReader = new VideoCaptureReader(imageSymbologies, readerOptions, CaptureFormat.YUV420) {
						@Override
						public void onRead(List<ReadResult> results) {
							handleImageResult(results);
						}

						@Override
						public void onError(BaseReader.ReaderError errorCode) {
							handleReaderError(errorCode, true);
						}
					};
				} catch (ReaderException e) {
					DISErrorHandler.get().raiseError(DISError.Reader_Error,
							R.string.error_dis_title_reader, e.getMessage());
				}
			}

			if (audioSymbologies != 0) {
				// Without audio permission no AudioHelper is created, and so no audio reader
				// either, even when audio symbologies were requested.
				if (AudioHelper.haveAudioPermission()) {
					mAudioHelper = new AudioHelper() {
						@Override
						public void onAudioBuffer(ByteBuffer buffer) {
							try {
								if (mAudioReader != null && mDetectionEnabled)
									mAudioReader.processAudioSamples(buffer);
							} catch (ReaderException e) {
								e.printStackTrace();
							}
						}
					};
				}
				if (mAudioHelper != null) {
					// attach the waveform view as visualizer if configured
					if (mVisualizerType == VisualizerType.Waveform) {
						VisualizationView view = (VisualizationView) findViewById(R.id.visualizer);
						if (view != null)
							mAudioHelper.setVisualizer(view);
					}

					try {
						// The audio reader is built from the helper's sample rate and channel
						// count so it interprets the buffers the helper delivers.
						mAudioReader = new AudioCaptureReader(audioSymbologies, readerOptions, mAudioHelper.getSampleRate(),
								mAudioHelper.getNumChannels()) {
							@Override
							public void onRead(List<ReadResult> results) {
								handleAudioResult(results);
							}

							@Override
							public void onError(BaseReader.ReaderError errorCode) {
								handleReaderError(errorCode, false);
							}
						};
					} catch (ReaderException e) {
						DISErrorHandler.get().raiseError(DISError.Reader_Error,
								R.string.error_dis_title_reader, e.getMessage());
					}
				}
			}

			initializeResolver();
			// Set even if a reader failed to construct; that failure is reported through the error
			// handler instead of the return value.
			mSdkInitialized = true;
			success = true;
		}

		return success;
	}

    /**
     * Optional method to set a visualizer by display to show as audio is being received.
     * @param visualizer Visualizer display
     */
    public void setVisualizerListener(VisualizationView visualizer) {
		if (mAudioHelper != null)
			mAudioHelper.setVisualizer(visualizer);
	}

    /**
     * Set the listener for camera availability notifications
     *
     * @param listener Pointer reference to object supporting callback routines
     */
	public void setNotifyListener(DISNotify listener) {
		mAppNotify = listener;
	}

    /**
     * This should be called at Activity resume to enable audio capture, help prompts and the
     * resolver.
     *
     * @return true always
     */
    public boolean start() {
		// cannot listen without permission at runtime
		if (AudioHelper.haveAudioPermission() && mAudioHelper != null) {
            mAudioHelper.start();
            if (mMicrophone != null)
                mMicrophone.startAnimation();
		}

		// rotate through help prompt text if necessary
		if (CameraHelper.haveCameraPermission() && mShowCameraPrompts) {
			if (mCameraText != null) {
				// A stop during a fade can leave the text partly transparent; reset it to fully
				// opaque.
				mCameraText.setAlpha(1.f);	// in case previous run left it translucent
				// The index can be left at the list size by setHelpPromptText, so it is wrapped
				// before use to avoid reading past the end.
				if (mCurrentPrompt >= mTextPrompts.size())
					mCurrentPrompt = 0;
				mCameraText.setText(mTextPrompts.get(mCurrentPrompt));
			}

			// kick off the sequence with a fade after a few seconds
			mHandler.removeMessages(HANDLE_CYCLE_FADEOUT);	// stop prior to start
			mHandler.removeMessages(HANDLE_CYCLE_FADEIN);	// stop prior to start
			mHandler.sendMessageDelayed(mHandler.obtainMessage(HANDLE_CYCLE_FADEOUT), PROMPT_DELAY);
		}

		if(getResolver()!=null){
			getResolver().start();
		}

        // Without camera permission the reticle is made invisible but keeps its space in the
        // layout, while the help text below is removed entirely.
        if (mCrosshairView != null)
            mCrosshairView.setVisibility(CameraHelper.haveCameraPermission() ? VISIBLE : INVISIBLE);

		// hide help text without camera permission
		if (mCameraText != null)
			mCameraText.setVisibility(CameraHelper.haveCameraPermission() ? VISIBLE : GONE);

        // Returns true unconditionally; missing permissions only disable parts of the behaviour.
        return true;
	}

    /**
     * This should be called in Activity pause. This does <b>not</b> free any of the resources
     * or centralized resolver connections created by {@link #initialize} call.
     */
	public void stop() {
		// Only capture and resolving pause here; readers and the resolver stay allocated for the
		// next start.
		if (mAudioHelper != null)
			mAudioHelper.stop();
		if(getResolver()!=null)
			getResolver().stop();

		// remove any cycling text timers
		mHandler.removeMessages(HANDLE_CYCLE_FADEOUT);
		mHandler.removeMessages(HANDLE_CYCLE_FADEIN);

		// stop spinner if running
		if (mSpinner != null) {
			// The spinner is stopped and the reticle restored so the next resume does not start
			// with a stale progress display.
			mSpinner.stop();
			mSpinnerVisible = false;
            mCrosshairVisible = true;
            // handle camera and spinner by calling handle UI
            updateCrosshairAndSpinner();
		}
	}

    /**
     * This pauses detection. Audio and video continue to be captured but are not processed by
     * the readers.
     */
	private void pauseDetection() {
		if (mDetectionEnabled) {
			mDetectionEnabled = false;
		}
	}

    /**
     * This resumes detection after it was paused.
     */
	private void resumeDetection() {
		if (!mDetectionEnabled) {
			mDetectionEnabled = true;
		}
	}

    /**
     * This enables or disables detection by calling the appropriate resume or pause method.
     * @param enable True to try to enable detection, false to disable it.
     */
	public void setDetectionEnabled(boolean enable) {
		if (enable)
			resumeDetection();
		else
			pauseDetection();
	}

    /**
     * This returns the current detection enabled state.
     * @return The current symbology detection state.
     */
    public boolean getDetectionEnabled() {
        return mDetectionEnabled;
    }

    /**
     * Retrieve the currently active symbologies for processing audio and images.
     * @return Bitmap of active symbologies.
     */
    public int getActiveSymbologies() {
        int result = 0;
        if (mVideoReader != null)
            result |= mVideoReader.getActiveSymbologies();
        if (mAudioReader != null)
            result |= mAudioReader.getActiveSymbologies();
        return result;
    }

    /**
     * This releases the resources for this view in the event the view is to be removed and
     * not just temporarily hidden. This also stops the resolver for this instance.
     */
    public void uninitialize() {
        // Resolver and readers are stopped, then released and nulled, so a later initialize can
        // create new ones.
        if (mWatcher != null)
            mWatcher.stop();

		if(getResolver()!=null)
			getResolver().stop();

		if (mVideoReader != null) {
			mVideoReader.release();
			mVideoReader = null;
        }

		if (mAudioHelper != null) {
			mAudioHelper.release();
			mAudioHelper = null;
        }

		if (mAudioReader != null) {
			mAudioReader.release();
			mAudioReader = null;
        }

        mAppListener = null;
        DISErrorHandler.get().setErrorListener(null);

		// Cleared last so initialize may be called again on this view.
		mSdkInitialized = false;
	}

    /**
     * This sets and identifies a custom automatic progress display to use during the resolve
     * lifecycle. View must come complete with crafted animation to use when placed over the frame
     * while resolving. Typically this is an animated progress spinner icon.
     *
     * @param spinner The custom displayable animated progress view to use
     * @param params The absolute or relative layout to place the view over the frame layout in
     */
	public void setSpinner(DISSpinnerView spinner, FrameLayout.LayoutParams params) {
		mSpinner = spinner;

		if (params == null){
			params = new FrameLayout.LayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			params.gravity = Gravity.CENTER;
		}

		// The spinner uses the same vertical offset as the reticle so both sit at the same point
		// over the preview.
		if (mAimingViewOffset != 0)
			mSpinner.setCenterOffset(mAimingViewOffset);

		// Added above the preview and brought to front, then kept hidden and stopped until a
		// resolve begins.
		mFrameLayout.addView(mSpinner, params);	// add on top of the preview, hidden until resolving
		mSpinner.bringToFront();
		mSpinnerVisible = false;
		mSpinner.stop();	// always stopped at this point
	}

    /**
     * This sets and identifies a custom aiming view to place over the frame. View must come
     * complete with crafted background image to use when placed over the frame.
     *
     * @param aimingView The custom aiming view to place over the frame layout
     * @param params The absolute or relative layout to place the view over the frame
     */
	public void setAimingView(View aimingView, FrameLayout.LayoutParams params) {
		// Any existing aiming view is removed first, so passing null removes the aiming view
		// altogether.
		if(mCrosshairView != null){
			mFrameLayout.removeView(mCrosshairView);
			mCrosshairView = null;
		}

		// keep track of the aiming view
		if (aimingView != null) {
			mCrosshairView = aimingView;

			if (params == null){
				params = new FrameLayout.LayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				params.gravity = Gravity.CENTER;
			}

			mFrameLayout.addView(mCrosshairView, params);	// requires positioning the view in the parent, so use FrameLayout.Layout params
			mCrosshairView.bringToFront();
			// A new aiming view starts visible regardless of an earlier showAimingView(false).
			mCrosshairVisible = true;	// moving from null setting
			mCrosshairView.setVisibility(VISIBLE);
		}
	}

    /**
     * This toggles the display of reticule or custom view overlayed over the frame if one is
     * present. While the spinner is visible the reticule stays hidden.
     * @param show True to show reticule or custom view if present, false to hide.
     */
	public void showAimingView(boolean show) {
        mCrosshairVisible = show;

        // handle camera and spinner by calling handle UI
        updateCrosshairAndSpinner();
	}

    /**
     * Set the active image detection region that should be processed for digital watermarks and
     * barcodes. All coordinate parameters are normalized on to a scale of [0.0,1.0]. The region
     * defaults to the entire image.
     *
     * @param region Active detection region
     * @return true if successful, false otherwise.
     * @throws ReaderException if the view has not been initialized
     */
    public boolean setImageDetectionRegion(@NonNull RectF region) throws ReaderException {
        boolean success = true;
		// Requires initialize first, since the region is applied to the video reader.
		if (!mSdkInitialized)
			throw new ReaderException(R.string.error_dms_reader_not_initialized);

        // When there is no video reader the region is still stored and drawn; only a rejection by
        // the reader leaves the old region in place.
        if (mVideoReader != null && mVideoReader.setImageDetectionRegion(region) != BaseReader.ReaderError.None) {
            success = false;
        }

		if (success) {
			mDetectRegion = region;
			if (mRegionView != null)
				mRegionView.setRegion(mDetectRegion);
		}

        return success;
    }

	/**
	 * Show the detection region
	 *
	 * @param context context used to create the overlay view
	 * @param show visibility state of overlay
	 */
	public void showDetectRegion(Context context, boolean show) {
		mShowDetectRegion = show;
		// The overlay is created only the first time it is needed and reused afterwards; hiding
		// makes it invisible but keeps it in place.
		if (mRegionView == null && mShowDetectRegion) {
			mRegionView = new RegionView(context);
			mRegionView.setLayoutParams(new FrameLayout.LayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)));
			mFrameLayout.addView(mRegionView);
			mRegionView.bringToFront();
			// A newly created overlay gets the region already set, so it matches the detection
			// region from the start.
			mRegionView.setRegion(mDetectRegion);
		}
		if (mRegionView != null)
			mRegionView.setVisibility(mShowDetectRegion ? VISIBLE : INVISIBLE);
	}

    /**
     * Enable or disable tap to focus on the camera preview.
     * @param enable True to enable tap to focus, false to disable it.
     */
    public void setTapFocusState(boolean enable) {
        mAllowTapFocus = enable;
    }

	/**
	 * Provide a selection of help text prompts to cycle over the camera preview
	 *
	 * @param helpTextIDs Custom help text strings for display
	 */
	public void setHelpPromptText(int... helpTextIDs) {
		// stop existing cycler if running
		mHandler.removeMessages(HANDLE_CYCLE_FADEOUT);
		mHandler.removeMessages(HANDLE_CYCLE_FADEIN);

		List<Integer> prompts = new ArrayList<Integer>();
		for (int id : helpTextIDs)
			prompts.add(id);	// convert to list for storage

		mTextPrompts = prompts;
		// Setting the index to the list size makes the next fade-in increment past the end and
		// wrap to 0, so a new prompt set always starts at its first entry. For 3 prompts: 3
		// becomes 4, which is at least 3, so 0.
		mCurrentPrompt = mTextPrompts.size();

		// Fades out immediately instead of waiting PROMPT_DELAY, so the new prompts appear without
		// a pause.
		if (mShowCameraPrompts)
			mHandler.obtainMessage(HANDLE_CYCLE_FADEOUT).sendToTarget();
	}

    /**
     * Check to see if the current camera being used supports the torch.
     * @return True if camera supports flash mode, false otherwise.
     */
    public boolean isTorchAvailable() {
        return mCameraHelper.isTorchSupported();
    }

    /**
     * Set the flash state on or off.
     * @param state True should enable flash, false should disable it.
     */
	public void setTorch(boolean state) {
		try {
			mCameraHelper.setTorch(state);
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Use the labs resolver instead of the public resolver
	 *
	 * @param useLabs flag
	 */
	public void setUseLabsResolver(boolean useLabs) {
		mResolverUseLabs = useLabs;
		// The resolver is rebuilt only after initialize has created one; before that the new
		// setting is simply stored for initialize to use.
		if(getResolver() != null){
			initializeResolver();
		}
	}

	/**
	 * Set a custom resolver URL
	 *
	 * @param resolverURL resolver URL
	 */
	public void setResolverURL(String resolverURL) {
		mResolverURL = resolverURL;
		if(getResolver() != null){
			initializeResolver();
		}
	}

	/**
	 * Clear the readers cache
	 *
	 */
	public void clearReadCache(){
		if(mVideoReader != null){
			mVideoReader.clearCache();
		}

		if(mAudioReader != null){
			mAudioReader.clearCache();
		}

		mLastImagePayload = null;
		mLastAudioPayload = null;
	}

    /**
     * Visibility changes are posted rather than applied directly, because callers include reader
     * and resolver callbacks that may not run on the UI thread.
     */
    private void updateCrosshairAndSpinner(){
        mHandler.obtainMessage(HANDLE_UPDATE_UI).sendToTarget();
    }

	private void resolvePayload(ReadResult readResult) {
		// audio and image payloads are cached separately
		boolean isAudio = readResult.getDecodedPayload().getSymbology() == BaseReader.AudioSymbology.Audio_Talbemex;
		Payload payload = readResult.getDecodedPayload();

		// With no resolver, which happens before initialize, detections are acknowledged but never
		// resolved.
		if (getResolver() == null) {
			Log.d("Spin","SPIN: listener isn't active, ignoring resolve request");
		} else {
			// perform optional payload duplicate detection
			PayloadEntry recent = isAudio ? mLastAudioPayload : mLastImagePayload;
			// Resolve when there is no earlier payload for this medium or PayloadEntry reports
			// this one as new; otherwise the read is dropped.
			boolean  shouldResolve = recent != null ? recent.isNewPayload(payload) : true;

			// attempt to resolve a new payload
			if (shouldResolve) {
				// cache the new payload for use in detecting duplicates
				if (isAudio)
					mLastAudioPayload = new PayloadEntry(payload);
				else
					mLastImagePayload = new PayloadEntry(payload);

                // show the spinner while resolving
                if(mSpinner != null){
					mSpinnerVisible = true;
                    updateCrosshairAndSpinner();
					mSpinner.start();
				}

				getResolver().resolve(payload);
			}
		}
	}

	/**
	 * General purpose message - separate error & warning style messages for possible highlighting by implementation
	 *
	 * @param caption Caption for the error.
	 * @param msg Error message.
	 */
	public static void showError(String caption, String msg) {
		showMsg(caption, msg, true, false);
	}

	/**
	 * General purpose message - separate error & warning style messages for possible highlighting by implementation
	 *
	 * @param caption Caption for the warning.
	 * @param msg Warning message.
	 */
	public static void showWarning(String caption, String msg) {
		showMsg(caption, msg, true, false);
	}

	/**
	 * General purpose message display - called by simplified show routines
	 *
	 * @param title Title of the notification panel.
	 * @param msg Message body.
	 * @param display unused
	 * @param cancelable unused
	 */
	public static void showMsg(String title, String msg, boolean display, boolean cancelable) {
		DISErrorHandler.get().showMsg(title, msg);
	}

	/**
	 * Triggers a center focus when the preview frame is tapped, if tap to focus is enabled.
	 *
	 * @param view View for detection of touch
	 * @param event Touch event generated by view overlay for onScreenTouch detection
	 * @return false always
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Focus is triggered only on the initial press, not on moves or release, and only for
		// touches on the preview frame.
		if (mAllowTapFocus && view != null && (view == mFrameLayout) && event.getAction() == MotionEvent.ACTION_DOWN) {
			try {
				mCameraHelper.triggerCenterFocus();
			} catch (SecurityException e) {
				e.printStackTrace();
			}
		}

		// take care of lint error for touch listeners without performClick
		if (view != null) {
			view.performClick();
		}
		// Returning false lets the touch carry on to other handlers.
		return false;	// event not consumed
	}

    /**
     * This returns the version of the Talbemex Detection SDK in use
     */
    public String getSdkVersion() {
		return "2.9";
    }

    /**
     * Retrieve the sensor rotation relative to the device's use orientation.
     * <p>
     * Use this number in tandem with bounding box points to draw an overlay view on top of
     * this view. The overlay view is responsible for scaling and translating as needed based on
     * the device orientation and position. When the device rotates the overlay view must update
     * itself accordingly.
     *
     * @return rotation of the camera sensor, or 0 if there is no camera helper.
     */
    public int getCameraRotation() {
        // Returns 0 when no camera helper was created, as in the layout editor.
        return mCameraHelper != null ? mCameraHelper.getCameraRotation() : 0;
    }

	private void initializeResolver() {
		// keep track of started state on existing resolver & start same on newly created
		boolean startResolver = false;
		// Carry over the started state of the old resolver so a credential or URL change does not
		// silently stop or start resolving.
		if (mResolver != null) {
			startResolver = mResolver.isResolverStarted();
			mResolver.stop();
			mResolver = null;
		}

		mResolver = new Resolver(mResolverUsername, mResolverPassword, mResolverUseLabs, mResolverURL) {
			@Override
			public void onPayloadResolved(ResolvedContent result) {
				// turn off spinner now that resolve complete
				if(mSpinner!=null) {
					mSpinner.stop();
                    mSpinnerVisible = false;
                    updateCrosshairAndSpinner();
				}

				// The listener is cleared by uninitialize, so results that arrive afterwards are
				// not delivered.
				if(mAppListener!=null) {
					if (mAppListener instanceof DISListener){
						// A new Payload is built from the payload string for the DISListener
						// callback.
						Payload payload = new Payload(result.getPayload().getPayloadString());

						DISListener.MediaType mediaType;
						// Talbemex image, Talbemex audio and QR code have their own media types;
						// every other symbology is reported as BARCODE.
						if (result.getPayload().getSymbology() == BaseReader.ImageSymbology.Image_Talbemex)
							mediaType = DISListener.MediaType.IMAGE;
						else if (result.getPayload().getSymbology() == BaseReader.AudioSymbology.Audio_Talbemex)
							mediaType = DISListener.MediaType.AUDIO;
						else if (result.getPayload().getSymbology() == BaseReader.ImageSymbology.Image_QRCode)
							mediaType = DISListener.MediaType.QR_CODE;
						else	// fallback
							mediaType = DISListener.MediaType.BARCODE;

						// Only the first content item of the resolved result is passed to a
						// DISListener.
						ContentItem item = result.getContentItems().get(0);

						((DISListener)mAppListener).OnMediaIdentified(
								mediaType, payload.getPayloadString(),
								item.getTitle(), item.getSubTitle(),item.getContent());
					} else if (mAppListener instanceof DISExtendedListener){
						((DISExtendedListener)mAppListener).onResolved(result);
					}
				}
			}

			@Override
			public void onError(Payload payload, Resolver.ResolveError error) {
				// turn off spinner now that resolve complete
				if(mSpinner!=null) {
					mSpinner.stop();
                    mSpinnerVisible = false;
                    updateCrosshairAndSpinner();
				}

				// report the resolve error
                DISError disError = translateResolverErrorToDISError(error);
                DISErrorHandler.get().raiseError(disError,
                        R.string.error_dis_title_resolve,
                        Manager.getDescriptionForErrorCode(error));
			}
		};

		// A fresh resolver is started only if the one it replaced had been started; otherwise
		// start() will start it later.
		if (startResolver)
			mResolver.start();
	}

    private DISError translateResolverErrorToDISError(Resolver.ResolveError resolverError){
        DISError errorCode;

        // Resolver errors without a specific DIS code are reported as Network_Error.
        switch (resolverError){
            case Error_Default_Credentials:
                errorCode = DISError.Default_Credentials;
                break;
            case Error_Invalid_Credentials:
                errorCode = DISError.Invalid_Credentials;
                break;
            case Error_Service_Not_Available:
                errorCode = DISError.Resolver_Service_Not_Available;
                break;
            case Error_Unsupported_Resolver:
                errorCode = DISError.Unsupported_Resolver;
                break;
            default:
                errorCode = DISError.Network_Error;
                break;
        }
        return errorCode;
    }

    private DISError translateReaderErrorToDISError(BaseReader.ReaderError readerError){
        DISError errorCode;

        // Format and read-type problems map to Capture_Error; all other reader errors map to
        // Reader_Error.
        switch (readerError){
            // Capture Error
            case Error_Unsupported_Audio_Format:
            case Error_Unsupported_Bitmap_Format:
            case Error_Wrong_Format_Specified:
            case Error_Unsupported_Read_Type:
                errorCode = DISError.Capture_Error;
                break;
            // Other reader errors...
            default:
                errorCode = DISError.Reader_Error;
                break;
        }
        return errorCode;
    }

	private void handleImageResult(List<ReadResult> results){
		// create notification of result
		boolean resolve;

		// do nothing if not enabled
		if (mDetectionEnabled && mAppListener != null) {
			// Each result goes to the listener on its own and is resolved only when the listener
			// returns true.
			for(ReadResult result:results){
				resolve = false;

				if (mAppListener instanceof DISListener) {
					resolve = ((DISListener) mAppListener).OnTalbemexDetected(result.getDecodedPayload());
				} else if (mAppListener instanceof DISExtendedListener) {
					resolve = ((DISExtendedListener) mAppListener).onImageDetection(result);
				}

				// resolve the payload if the listener asked for it
				if (resolve) {
					resolvePayload(result);
				}
			}
		}
	}

	private void handleAudioResult(List<ReadResult> results) {
		// create notification of result
		boolean resolve;

		// do nothing if not enabled
		if (mDetectionEnabled && mAppListener != null) {
			// Same flow as for images, but DISExtendedListener receives onAudioDetection.
			for (ReadResult result : results) {

				resolve = false;

				if (mAppListener instanceof DISListener) {
					resolve = ((DISListener) mAppListener).OnTalbemexDetected(result.getDecodedPayload());
				} else if (mAppListener instanceof DISExtendedListener) {
					resolve = ((DISExtendedListener) mAppListener).onAudioDetection(result);

				}

				// resolve the payload if the listener asked for it
				if (resolve) {
					resolvePayload(result);
				}
			}
		}
	}

	private void handleReaderError(BaseReader.ReaderError errorCode, boolean isImage){
        // Translation error code to DIS error code
        DISError disError = translateReaderErrorToDISError(errorCode);

        // Raise the error to the error handler
        DISErrorHandler.get().raiseError(disError,
                R.string.error_dis_title_reader,
                Manager.getDescriptionForErrorCode(errorCode));
	}

	/// Internal handler to update UI based on state transitions
    private static class UIHandler extends Handler{
        /**
         * Held weakly so delayed prompt messages do not keep a removed view alive; a message that
         * arrives after collection is ignored.
         */
        private final WeakReference<DMSDetectorView> mState;

        UIHandler(DMSDetectorView state){
            // Bound to the main looper so view changes run on the UI thread whichever thread posts
            // the message.
            super(Looper.getMainLooper());
            mState = new WeakReference<DMSDetectorView>(state);
        }

        @Override
        public void handleMessage(Message message) {
            if(message != null){
                DMSDetectorView state = mState.get();

                if(state != null){
                    switch (message.what){
                        case HANDLE_UPDATE_UI:{
                            // The reticle is hidden while the spinner shows, even if the app asked
                            // for it to be visible.
                            boolean showReticle = state.mCrosshairVisible && !state.mSpinnerVisible;

                            if(state.mCrosshairView != null)
                                state.mCrosshairView.setVisibility(showReticle ? VISIBLE : INVISIBLE);
                            if(state.mSpinner != null)
                                state.mSpinner.setVisibility(state.mSpinnerVisible ? VISIBLE : INVISIBLE);
                            break;
                        }

                        case HANDLE_CYCLE_FADEIN:{
                            // Advance to the next prompt, wrapping at the end. With 3 prompts the
                            // index goes 0, 1, 2, 0.
                            state.mCurrentPrompt++;
                            if (state.mCurrentPrompt >= state.mTextPrompts.size())
                                state.mCurrentPrompt = 0;
                            if (state.mCameraText != null) {
                                state.mCameraText.setText(state.mTextPrompts.get(state.mCurrentPrompt));
                                ObjectAnimator in = ObjectAnimator.ofFloat(state.mCameraText, "alpha", 0.f, 1.f);
                                AnimatorSet set = new AnimatorSet();
                                set.play(in);
                                set.addListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animator) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animator) {
                                        // After a fade-in finishes, the prompt stays for
                                        // PROMPT_DELAY before fading out. Each prompt is therefore
                                        // visible about 6000 ms plus two 250 ms fades.
                                        UIHandler.this.sendMessageDelayed(UIHandler.this.obtainMessage(HANDLE_CYCLE_FADEOUT), PROMPT_DELAY);
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animator) {
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animator) {
                                    }
                                });
                                set.setDuration(PROMPT_FADE);
                                set.setInterpolator(new LinearInterpolator());
                                set.start();
                            }
                            break;
                        }

                        case HANDLE_CYCLE_FADEOUT:{
                            ObjectAnimator out = ObjectAnimator.ofFloat(state.mCameraText, "alpha", 1.f, 0.f);
                            AnimatorSet set = new AnimatorSet();
                            set.play(out);
                            set.addListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animator) {
                                }

                                @Override
                                public void onAnimationEnd(Animator animator) {
                                    // A fade-out chains straight into the next fade-in with no
                                    // delay, keeping the cycle going until the messages are
                                    // removed.
                                    UIHandler.this.obtainMessage(HANDLE_CYCLE_FADEIN).sendToTarget();
                                }

                                @Override
                                public void onAnimationCancel(Animator animator) {
                                }

                                @Override
                                public void onAnimationRepeat(Animator animator) {
                                }
                            });
                            set.setDuration(PROMPT_FADE);
                            set.setInterpolator(new LinearInterpolator());
                            set.start();
                            break;
                        }

                        default:
                            super.dispatchMessage(message);
                            break;
                    }
                }
            }
        }
    }

    Resolver getResolver() {
        return mResolver;
    }

	@RequiresPermission(Manifest.permission.CAMERA)
    boolean deviceHasCamera() {
        return CameraHelper.deviceHasCamera();
    }
}
