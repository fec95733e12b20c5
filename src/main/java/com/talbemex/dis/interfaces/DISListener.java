package com.talbemex.dis.interfaces;

import com.talbemex.dms.payload.Payload;

/**
 * Detections and resolved media, on the main thread.
 */
public interface DISListener extends DISBaseListener {
    /**
     * The kind of detection behind the media passed to OnMediaIdentified.
     */
    enum MediaType { IMAGE, AUDIO, QR_CODE, BARCODE }

    /** Return true to have the payload resolved. */
    boolean OnTalbemexDetected(Payload payload);

    void OnMediaIdentified(MediaType type, String payload, String title, String subTitle, String content);
}
