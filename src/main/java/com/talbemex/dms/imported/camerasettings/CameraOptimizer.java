package com.talbemex.dms.imported.camerasettings;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Recommends camera parameters from a camera-settings KB: the first rule that matches this device,
 * this SDK version and the OS version (API level) gives the resolution (the first action with a
 * width and height) and the camera settings (every action's "key=value;..." string, in order).
 * Without a KB or a matching rule it recommends DEFAULT_WIDTH x DEFAULT_HEIGHT and no settings.
 */
public class CameraOptimizer {
    private static final String TAG = "CameraOptimizer";
    /**
     * This is compared against each rule's inclusive min and max SDK version bounds.
     */
    private static final String SDK_VERSION = "2.9";
    private static final int DEFAULT_WIDTH = 1280;
    private static final int DEFAULT_HEIGHT = 720;

    /**
     * Starts as an empty KB so that getCameraKB never returns null.
     */
    private CameraSettings mCameraKB = new CameraSettings();
    private String mJson = null;
    private boolean mLoaded = false;
    private Point mResolution = new Point(DEFAULT_WIDTH, DEFAULT_HEIGHT);
    private String mSettings = null;

    /**
     * Parses the KB and picks its rule; the same text again is not parsed again. A null, empty or
     * malformed KB leaves the defaults and isCameraKbLoaded() false.
     */
    public synchronized void loadKb(String json) {
        // Objects.equals treats two nulls as equal, so a first loadKb(null) returns at once and
        // keeps the defaults.
        if (Objects.equals(json, mJson)) {
            return;
        }
        mJson = json;
        // Reset before parsing so that a failed parse leaves the defaults rather than the previous
        // rule's resolution and settings.
        mLoaded = false;
        mResolution = new Point(DEFAULT_WIDTH, DEFAULT_HEIGHT);
        mSettings = null;
        try {
            mCameraKB = new KBParser().initWithJson(json);
            // Only non-empty text counts as loaded, whatever the parser returns for null or empty
            // input.
            mLoaded = json != null && !json.isEmpty();
        } catch (JSONException e) {
            Log.e(TAG, "Invalid camera settings KB", e);
            // Drops any partly built settings, so getCameraKB stays non-null and empty.
            mCameraKB = new CameraSettings();
            return;
        }
        if (mCameraKB.getRules() != null) {
            for (Rules rule : mCameraKB.getRules()) {
                // Rules are tried in KB order and only the first match applies. The OS version is
                // the API level as text, e.g. "30".
                if (rule.isMatch(SDK_VERSION, String.valueOf(Build.VERSION.SDK_INT))) {
                    mCameraKB.setCurrentRule(rule);
                    applyRule(rule);
                    break;
                }
            }
        }
    }

    private void applyRule(Rules rule) {
        if (rule.getActions() == null) {
            return;
        }
        // Only the first action with a width and height that both parse sets the resolution. An
        // action whose numbers fail to parse lets a later action set it.
        boolean sized = false;
        for (Actions action : rule.getActions()) {
            Parameters params = action.getParameters();
            if (params == null) {
                continue;
            }
            if (!sized && params.getWidth() != null && params.getHeight() != null) {
                try {
                    mResolution = new Point(Integer.parseInt(params.getWidth().trim()),
                            Integer.parseInt(params.getHeight().trim()));
                    sized = true;
                } catch (NumberFormatException e) {
                    Log.e(TAG, "Invalid KB resolution in rule " + rule.getRuleName());
                }
            }
            String settings = params.getCameraCorrections();
            if (settings != null) {
                // Settings of all actions are joined in order: "a=1" then "b=2" gives "a=1;b=2".
                mSettings = mSettings == null ? settings : mSettings + ";" + settings;
            }
        }
    }

    public synchronized boolean isCameraKbLoaded() {
        return mLoaded;
    }

    /**
     * Never null: an empty CameraSettings when no KB is loaded.
     */
    public synchronized CameraSettings getCameraKB() {
        return mCameraKB;
    }

    /**
     * Sets the supported preview size nearest the recommended resolution (the smallest one with at
     * least its area, else the largest) and each of the rule's settings; returns params itself.
     */
    public synchronized Camera.Parameters getBestCameraParameters(Camera.Parameters params) {
        List<Camera.Size> sizes = params.getSupportedPreviewSizes();
        if (sizes != null && !sizes.isEmpty()) {
            List<ResolutionPoints> points = new ArrayList<>();
            for (Camera.Size size : sizes) {
                points.add(new ResolutionPoints(size.width, size.height));
            }
            Collections.sort(points);
            // Falls back to the largest size when no size reaches the recommended one.
            ResolutionPoints best = points.get(points.size() - 1);
            for (ResolutionPoints point : points) {
                // After the ascending sort, the first point not below the recommendation is the
                // smallest that is enough.
                if (point.compareTo(mResolution) >= 0) {
                    best = point;
                    break;
                }
            }
            params.setPreviewSize(best.x, best.y);
        }
        if (mSettings != null) {
            for (String pair : mSettings.split(";")) {
                // Pairs that don't split into exactly two parts are skipped. "", "a=" and "a=b=c"
                // are all skipped.
                String[] keyValue = pair.split("=");
                if (keyValue.length == 2) {
                    params.set(keyValue[0].trim(), keyValue[1].trim());
                }
            }
        }
        return params;
    }

    /**
     * @param cameraDescription "preview-size=WxH;preview-size-values=..." (the size is chosen
     *                          through getRecommendedResolution instead)
     * @return the rule's settings as "key=value;..." pairs, or null for the camera defaults
     */
    public synchronized String getBestCamera2Parameters(String cameraDescription) {
        return mSettings;
    }

    /**
     * Never null.
     */
    public synchronized Point getRecommendedResolution() {
        // Returns a copy, so callers can't change the stored resolution.
        return new Point(mResolution);
    }
}
