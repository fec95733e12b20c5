package com.talbemex.dms.helpers.camerahelper.blacklist;

import android.os.Build;

/**
 * Devices that report a Camera2 camera good enough for the helpers but whose Camera2 preview
 * frames can't be relied on up to a given SDK level; they use the Camera1 API instead.
 */
public class Camera2Blacklist {

    // Model names (compared without case) and the last SDK level at which each one is refused;
    // none is listed.
    private static final String[] MODELS = {};
    /**
     * This array runs parallel to MODELS: same length, same index.
     */
    private static final int[] LAST_REFUSED_SDK = {};

    private Camera2Blacklist() {
    }

    /**
     * @param model  the device model, Build.MODEL.
     * @param sdkInt the SDK level, Build.VERSION.SDK_INT.
     * @return true when the Camera2 API may be used on this device.
     */
    public static boolean isSupported(String model, int sdkInt) {
        // Camera2 arrived in Lollipop (21), so it is never used below that.
        if (sdkInt < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }
        for (int i = 0; i < MODELS.length; i++) {
            // A listed model is refused only up to its level; later SDK levels may use Camera2.
            if (MODELS[i].equalsIgnoreCase(model) && sdkInt <= LAST_REFUSED_SDK[i]) {
                return false;
            }
        }
        return true;
    }
}
