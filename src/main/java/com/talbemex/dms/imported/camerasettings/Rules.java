package com.talbemex.dms.imported.camerasettings;

import java.util.List;

/**
 * One KB rule: device filters, SDK and OS version bounds (dotted numbers, inclusive) and the
 * actions to take when they all hold. A filter or bound the KB leaves out holds for any device.
 */
public class Rules {
    private String mRuleName = null;
    private List<Actions> mActions = null;
    private ModelName mModelName = null;
    private Brand mBrand = null;
    private Hardware mHardware = null;
    private Manufacturer mManufacturer = null;
    private String mMaxDMSDKVersion = null;
    private String mMinDMSDKVersion = null;
    private String mMaxOSVersion = null;
    private String mMinOSVersion = null;

    /**
     * @param sdkVersion version of this SDK
     * @param osVersion  Android API level of the device
     */
    boolean isMatch(String sdkVersion, String osVersion) {
        // All four device filters and both version ranges must hold. A filter or bound that is
        // null always passes.
        return isMatch(mModelName) && isMatch(mBrand) && isMatch(mManufacturer) && isMatch(mHardware)
                && inRange(sdkVersion, mMinDMSDKVersion, mMaxDMSDKVersion)
                && inRange(osVersion, mMinOSVersion, mMaxOSVersion);
    }

    private static boolean isMatch(MatchBase filter) {
        return filter == null || filter.isMatch();
    }

    private static boolean inRange(String version, String min, String max) {
        // The bounds are inclusive, so a min of "2.9" admits "2.9" itself.
        return (min == null || compareVersions(version, min) >= 0)
                && (max == null || compareVersions(version, max) <= 0);
    }

    /**
     * Compares dotted versions part by part; a missing or non-numeric part counts as 0.
     */
    private static int compareVersions(String a, String b) {
        // The dot is escaped because split takes a regex. Parts compare as numbers, so "2.10" is
        // above "2.9".
        String[] pa = a.split("\\."), pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            // Missing parts count as 0, so "2.9" equals "2.9.0".
            int diff = versionPart(pa, i) - versionPart(pb, i);
            if (diff != 0) return diff;
        }
        return 0;
    }

    private static int versionPart(String[] parts, int i) {
        try {
            // A part such as "9b" counts as 0 instead of failing the rule, so "2.x" compares as
            // "2.0".
            return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String getRuleName() {
        return mRuleName;
    }

    public void setRuleName(String ruleName) {
        mRuleName = ruleName;
    }

    public List<Actions> getActions() {
        return mActions;
    }

    public void setActions(List<Actions> actions) {
        mActions = actions;
    }

    public void setModelName(ModelName modelName) {
        mModelName = modelName;
    }

    public void setBrand(Brand brand) {
        mBrand = brand;
    }

    public void setHardware(Hardware hardware) {
        mHardware = hardware;
    }

    public void setManufacturer(Manufacturer manufacturer) {
        mManufacturer = manufacturer;
    }

    public void setMaxDMSDKVersion(String maxDMSDKVersion) {
        mMaxDMSDKVersion = maxDMSDKVersion;
    }

    public void setMinDMSDKVersion(String minDMSDKVersion) {
        mMinDMSDKVersion = minDMSDKVersion;
    }

    public void setMaxOSVersion(String maxOSVersion) {
        mMaxOSVersion = maxOSVersion;
    }

    public void setMinOSVersion(String minOSVersion) {
        mMinOSVersion = minOSVersion;
    }
}
