package com.talbemex.dms.imported.camerasettings;

/**
 * One action of a KB rule: its name and its parameters (null when the KB gives none).
 */
public class Actions {
    /**
     * Both stay null until set, and getParameters then returns null; CameraOptimizer skips such
     * actions.
     */
    private String mAction = null;
    private Parameters mParameters = null;

    public void setAction(String action) {
        mAction = action;
    }

    public Parameters getParameters() {
        return mParameters;
    }

    public void setParameters(Parameters parameters) {
        mParameters = parameters;
    }
}
