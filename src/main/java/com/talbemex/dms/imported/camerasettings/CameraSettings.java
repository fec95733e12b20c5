package com.talbemex.dms.imported.camerasettings;

import java.util.List;

/**
 * A parsed camera-settings KB: its header, its rules in KB order and the rule chosen for this
 * device (none until CameraOptimizer picks one).
 */
public class CameraSettings {
    private String mDocType = null;
    private String mKbVersion = null;
    private String mPlatform = null;
    /**
     * This is null, not an empty list, when the KB has no rules, so callers check for null.
     */
    private List<Rules> mRules = null;
    /**
     * This stays null until a matching rule is set, and a fresh CameraSettings starts without one.
     */
    private Rules mCurrentRule = null;

    public void setDocType(String docType) {
        mDocType = docType;
    }

    public String getKBVersion() {
        return mKbVersion;
    }

    public void setKbVersion(String kbVersion) {
        mKbVersion = kbVersion;
    }

    public void setPlatform(String platform) {
        mPlatform = platform;
    }

    /**
     * Null when the KB has no rules.
     */
    public List<Rules> getRules() {
        return mRules;
    }

    public void setRules(List<Rules> rules) {
        mRules = rules;
    }

    /**
     * Name of the rule chosen for this device, or null when none matched.
     */
    public String getKBRuleName() {
        return mCurrentRule != null ? mCurrentRule.getRuleName() : null;
    }

    /**
     * Package-private, so only classes of this package can set the chosen rule.
     */
    void setCurrentRule(Rules rule) {
        mCurrentRule = rule;
    }
}
