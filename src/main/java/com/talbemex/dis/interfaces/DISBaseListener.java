package com.talbemex.dis.interfaces;

/**
 * The listener given to DMSDetectorView.initialize: a DISListener or a DISExtendedListener.
 */
public interface DISBaseListener {
}
