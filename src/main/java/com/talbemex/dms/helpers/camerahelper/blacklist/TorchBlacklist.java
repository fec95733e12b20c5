package com.talbemex.dms.helpers.camerahelper.blacklist;

/**
 * Devices that list the torch flash mode but can't keep the flash lit through it; the helpers
 * report no torch there.
 */
public class TorchBlacklist {

    // Model names, compared without case; none is listed.
    private static final String[] MODELS = {};

    private TorchBlacklist() {
    }

    /**
     * @param model the device model, Build.MODEL.
     * @return true when the torch may be used on this device.
     */
    public static boolean isSupported(String model) {
        // A null model matches no entry, because equalsIgnoreCase(null) is false, so it counts as
        // supported.
        for (String listed : MODELS) {
            if (listed.equalsIgnoreCase(model)) {
                return false;
            }
        }
        return true;
    }
}
