package com.talbemex.dms.imported.camerasettings;

import java.util.List;

/**
 * A device filter of a KB rule: its target is one build property, and it matches when any of its
 * "matches", "contains" or "startsWith" patterns does. A filter with no patterns matches any device.
 */
public abstract class MatchBase extends FilterStrings {
    private List<String> mContains = null;
    private List<String> mMatches = null;
    private List<String> mStartsWith = null;

    MatchBase(String target) {
        super(target);
    }

    void setContains(List<String> contains) {
        mContains = contains;
    }

    void setMatches(List<String> matches) {
        mMatches = matches;
    }

    void setStartsWith(List<String> startsWith) {
        mStartsWith = startsWith;
    }

    boolean isMatch() {
        // An empty list, unlike a null one, matches nothing.
        if (mContains == null && mMatches == null && mStartsWith == null) {
            return true;
        }
        // Any hit returns true, so the order of the three lists doesn't change the result.
        if (mMatches != null) {
            for (String pattern : mMatches) {
                if (exactMatch(pattern)) return true;
            }
        }
        if (mContains != null) {
            for (String pattern : mContains) {
                if (contains(pattern)) return true;
            }
        }
        if (mStartsWith != null) {
            for (String pattern : mStartsWith) {
                if (startsWith(pattern)) return true;
            }
        }
        return false;
    }
}
