package com.talbemex.dms.readers;

import android.support.annotation.Nullable;

import com.talbemex.dms.helpers.camerahelper.ImageData;
import com.talbemex.dms.payload.Payload;

/**
 * The results from reader managers.
 */

public class ReadResult {
    /**
     * Fields are not final: setIsNewRead can change the new-read flag after construction.
     */
    private Payload mDecodedPayload;
    private DataDictionary mMetadata;
    private boolean mIsNewRead;

    /**
     * Constructor used within SDK to construct the ReadResult object.
     *
     * @param decodedPayload The Payload object.
     * @param metadata       The DataDictionary object.
     * @param isNewRead      The flag reporting on whether or not the currently appearing symbol is new.
     */
    public ReadResult(Payload decodedPayload, DataDictionary metadata, boolean isNewRead) {
        mDecodedPayload = decodedPayload;
        mMetadata = metadata;
        mIsNewRead = isNewRead;
    }

    /**
     * Constructor used within SDK to to construct another reference.
     *
     * @param rr         The ReadResult object to get the information from.
     * @param isNewRead  The flag reporting on whether or not the currently appearing symbol is new.
     */

    public ReadResult(ReadResult rr, boolean isNewRead) {
        // The copy shares the same Payload and DataDictionary references, so storing a frame
        // through one ReadResult is seen by the other.
        mDecodedPayload = rr.getDecodedPayload();
        mMetadata = rr.getMetadata();
        mIsNewRead = isNewRead;
    }

    /**
     * Get the Symbology from the decoded payload
     *
     * @return The symbology for the decoded payload.
     */
    public BaseReader.Symbology getSymbology() {
        // Throws NullPointerException if the result was built with a null payload.
        return mDecodedPayload.getSymbology();
    }

    /**
     * Get the Payload from the read result.
     *
     * @return The Payload object saved in the ReadResult.
     */
    public Payload getDecodedPayload() {
        return mDecodedPayload;
    }

    /**
     * Get the DataDictionary containing the metadata from the read result.
     *
     * @return The DataDictionary with the metadata available.
     */
    public DataDictionary getMetadata() {
        return mMetadata;
    }

    /**
     * Get a flag indicating it is a unique frame.
     *
     * @return True if it is a new symbol to collect and acknowledge or False for
     * an ongoing collection and repeated.
     */
    public boolean isNewRead() {
        return mIsNewRead;
    }

    public void setIsNewRead(boolean value) {
        mIsNewRead = value;
    }

    /**
     * Check if an scan result contains a frame. This image frame has been saved
     * into the properties map using the storeImageFrame method.
     *
     * @return True (frame is stored) or False (Frame is not stored)
     */
    public boolean isFrameStored() {
        return (getImageFrame() != null);
    }

    /**
     * Store an image frame in the property list.
     *
     * @param frame A Byte[] of unprocessed data.
     */
    public void storeImageFrame(byte[] frame) {
        // Unlike getImageFrame, this does not check for null metadata and throws if none was
        // given.
        mMetadata.storeFrame(frame);
    }

    /**
     * Store an image frame in the property list.
     *
     * @param imageData A direct reference to the imageData received.
     */
    public void storeImageFrame(ImageData imageData) {
        mMetadata.storeFrame(imageData);
    }

    /**
     * Get the stored image frame for this scanner result.
     *
     * @return The ImageFrame last stored or null
     */
    @Nullable
    public ImageFrame getImageFrame() {
        //get the frameId
        ImageFrame frame = null;

        if (mMetadata != null) {
            // The stored frame is looked up under "Image_Frame#_" followed by the frame number,
            // for example "Image_Frame#_12" for frame 12. A missing number or a missing entry
            // gives null.
            Integer frameNumber = (Integer) mMetadata.getValue("FrameNumber");
            if (frameNumber != null) {
                String frameKey = "Image_Frame#_" + Integer.toString(frameNumber);

                frame = (ImageFrame) mMetadata.getValue(frameKey);
            }

        }

        return frame;
    }

    /**
     * Returns 0 when no frame number is stored, and throws if the metadata is null.
     */
    int getFrameNumber() {
        int frameNumber = 0;

        Integer frame = (Integer) mMetadata.getValue("FrameNumber");
        if (frame != null) {
            frameNumber = frame;
        }

        return frameNumber;
    }
}
