package com.talbemex.dms.readers;

import android.graphics.Point;
import android.hardware.Camera;

import com.talbemex.dms.R;
import com.talbemex.dms.imported.camerasettings.CameraOptimizer;
import com.talbemex.dms.imported.camerasettings.KBDownload;
import com.talbemex.dms.imported.camerasettings.KBScheduler;
import com.talbemex.dms.imported.utils.ManagerOptions;
import com.talbemex.dms.imported.utils.Metrics;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.internal.scheduler.Scheduler;
import com.talbemex.dms.resolver.Resolver;

/**
 * Options Manager Class intended to be private to DMS SDK
 */
public class Manager {
    /**
     * Created lazily by getInstance and never cleared, so one Manager, with its options, scheduler
     * and optimizer, lives for the whole process.
     */
    private static Manager mInstance = null;
    private ManagerOptions mOptions = new ManagerOptions();

    private KBScheduler mKBScheduler = null;
    private boolean mMetricsReported = false;

    private CameraOptimizer mOptimizer = new CameraOptimizer();

    /**
     * Constructor
     */
    private Manager() {
        // Calling getInstance here makes the Metrics singleton exist as soon as the Manager does.
        Metrics.getInstance(); // Just kick this off here
    }

    /**
     * @return The instance of this singleton.
     */
    public static Manager getInstance() {
        // The check and the assignment are not synchronized, so two threads calling this at the
        // same moment can each build a Manager.
        if (mInstance == null) {
            mInstance = new Manager();
        }
        return mInstance;
    }

    /**
     * Runs on every recommendation request. When the camera KB is not local, the scheduler is
     * created and started only once, and a reset is requested only when no download is pending and
     * the last one did not succeed.
     */
    private void startKBdownload() {
        if (!mOptions.isCameraKbLocal()) {
            if (mKBScheduler == null) {
                mKBScheduler = new KBScheduler();
                mKBScheduler.start();
            }

            // The first call leaves mKBScheduler non-null, so the null check below can only matter
            // if the scheduler is cleared somewhere else.
            KBDownload downloader = KBDownload.getInstance();

            // don't reset the scheduler while a download is pending, or if the
            // last download was successful
            if (!downloader.isLastDownloadSuccesful()
                    && !downloader.isPendingDownload()
                    && mKBScheduler != null) {
                mKBScheduler.reset();
            }
        }

        // The KB is reloaded from the options JSON on every call, even when the local-KB option is
        // set and no download was scheduled.
        mOptimizer.loadKb(mOptions.getCameraKbJson());
    }

    /**
     * Adjust the cameraParameters so as to maximize the performance of the
     * library.
     *
     * @param cameraParameters The input set of camera parameters.
     * @return The maximized camera parameters.
     */
    public Camera.Parameters getRecommendedCameraParameters(int cameraId,
                                                            Camera.Parameters cameraParameters) {
        // The download is triggered before the optimizer is queried, so the answer comes from
        // whichever KB is loaded at that moment, not from a download this call starts.
        startKBdownload();
        return mOptimizer.getBestCameraParameters(cameraParameters);
    }

    /**
     * Adjust the cameraParameters so as to maximize the performance of the
     * library.
     *
     * @param cameraDescription The camera2 definition in serialized Json.
     * @return The recommended camera parameters.
     */
    public String getRecommendedCamera2Parameters(int cameraId, String cameraDescription) {
        startKBdownload();
        return mOptimizer.getBestCamera2Parameters(cameraDescription);
    }

    /**
     * Get the recommended resolution for this session.
     *
     * @param cameraId identifier of the current camera.
     * @return Recommended Resolution
     */
    public Point getRecommendedResolution(int cameraId) {
        startKBdownload();

        return mOptimizer.getRecommendedResolution();

    }

    /**
     * Get the SDK Version.
     *
     * @return SDK Version.
     */
    public String getSdkVersion() {
        // Hard-coded, so it must be edited by hand on each release.
        return "2.9";
    }

    /**
     * Get the camera settings KB active version.
     *
     * @return camera settings KB version
     */
    public String getCameraSettingsKBVersion() {
        // Loads the KB on demand so the version can be read before any recommendation request has
        // loaded it.
        if (!mOptimizer.isCameraKbLoaded()) {
            mOptimizer.loadKb(mOptions.getCameraKbJson());
        }
        return mOptimizer.getCameraKB().getKBVersion();
    }

    /**
     * Same lazy load as getCameraSettingsKBVersion, then returns the rule name of the active KB.
     */
    public String getCameraSettingsKBCurrentRuleName() {
        if (!mOptimizer.isCameraKbLoaded()) {
            mOptimizer.loadKb(mOptions.getCameraKbJson());
        }
        return mOptimizer.getCameraKB().getKBRuleName();
    }

    /**
     * Get the error description associated with the error code.
     *
     * @param code Error code, one from a set of values in Resolver.ResolveError
     * @return a user readable string from the app  resources strings file
     */

    public static String getDescriptionForErrorCode(Resolver.ResolveError code) {
        // Stays null for any code not listed below, so callers must handle a null description.
        String errorMsg = null;

        // A null code throws NullPointerException in the switch; each string is read through the
        // application context held by SdkInitProvider.
        switch (code) {
            case None:
                errorMsg = SdkInitProvider.getAppContext().getString(R.string.error_success);
                break;

            case Error_Not_Started:
                errorMsg = SdkInitProvider.getAppContext().getString(R.string.error_dms_resolver_not_started);
                break;

            case Error_Default_Credentials:
                errorMsg = SdkInitProvider.getAppContext().getString(R.string.error_dms_resolver_default_credentials);
                break;

            case Error_Invalid_Credentials:
                errorMsg = SdkInitProvider.getAppContext().getString(R.string.error_dms_resolver_bad_credentials);
                break;

            case Error_Network:
                errorMsg = SdkInitProvider.getAppContext().getString(R.string.error_dms_resolver_network);
                break;

            case Error_Invalid_Response:
                errorMsg = SdkInitProvider.getAppContext().getString(R.string.error_dms_resolver_invalid_response);
                break;

            case Error_Unsupported_Resolver:
                errorMsg = SdkInitProvider.getAppContext().getString(R.string.error_dms_resolver_unsupported_resolver);
                break;

            case Error_Service_Not_Available:
                errorMsg = SdkInitProvider.getAppContext().getString(R.string.error_dms_resolver_service_not_available);
                break;

            default:
                break;
        }

        return errorMsg;
    }

    /**
     * Get the error description associated with the error code.
     *
     * @param code Error code, one from a set of values in BaseReader.ReaderError
     * @return a user readable string from the app resources strings file
     */
    public static String getDescriptionForErrorCode(BaseReader.ReaderError code) {
        // Stays null for any ReaderError without a case, so adding an enum value needs a matching
        // case here.
        String errorMsg = null;

        switch (code) {
            case None:
                errorMsg = SdkInitProvider.getAppContext().getString(R.string.error_success);
                break;

            case Error_No_Valid_Symbology:
                errorMsg = SdkInitProvider.getAppContext().getString(R.string.error_dms_reader_no_valid_symbology);
                break;

            case Error_Invalid_Symbology:
                errorMsg = SdkInitProvider.getAppContext().getString(R.string.error_dms_reader_invalid_symbology);
                break;

            case Error_Unsupported_Audio_Format:
                errorMsg = SdkInitProvider.getAppContext().getString(R.string.error_dms_reader_audio_unsupported_audio_config);
                break;

            case Error_Unsupported_Bitmap_Format:
                errorMsg = SdkInitProvider.getAppContext().getString(R.string.error_dms_reader_image_unsupported_bitmap_format);
                break;

            case Error_Wrong_Format_Specified:
                errorMsg = SdkInitProvider.getAppContext().getString(R.string.error_dms_reader_image_wrong_bitmap_format);
                break;

            case Error_Unsupported_Read_Type:
                errorMsg = SdkInitProvider.getAppContext().getString(R.string.error_dms_reader_image_unsupported_read_type);
                break;

            case Error_Allocation_Failed:
                errorMsg = SdkInitProvider.getAppContext().getString(R.string.error_dms_reader_image_alloc_failed);
                break;

            case Error_Missing_Module:
                errorMsg = SdkInitProvider.getAppContext().getString(R.string.error_dms_reader_missing_module);
                break;

            case Error_Invalid_Image_Region:
                errorMsg = SdkInitProvider.getAppContext().getString(R.string.error_dms_reader_invalid_image_region);
                break;

            case Error_Not_Initialized:
                errorMsg = SdkInitProvider.getAppContext().getString(R.string.error_dms_reader_not_initialized);
                break;

            case Error_Internal:
                errorMsg = SdkInitProvider.getAppContext().getString(R.string.error_dms_reader_internal);
                break;

            default:
                break;
        }

        return errorMsg;
    }

    /**
     * Report the one-time app metrics, once per instance.
     */
    void checkInWithMotherShip() {
        // The flag is set only after the report call returns, so a null Metrics instance leaves it
        // false and the report is tried again on the next call.
        if (!mMetricsReported) {
            Metrics metrics = Metrics.getInstance();
            if (metrics != null) {
                metrics.reportOneTimeAppMetrics();
                mMetricsReported = true;
            }
        }
    }

    /**
     * Set the general Manager options.
     *
     * @param options Property value pairs to set for manager options
     */
    void setManagerOptions(ReaderOptions options) {
        // Parse options
        mOptions.parseOptions(options);

        // Configure metrics
        Metrics metrics = Metrics.getInstance();
        // Metrics reporting is on unless the disable-check-in option is set; this runs again every
        // time options are applied.
        metrics.enableMetricReporting(!mOptions.isDisableCheckIn());

        // Scheduler logging follows the latest options each time they are set.
        Scheduler.getInstance().setLogSchedulerData(mOptions.isLogSchedulerDataEnabled());
    }
}
