/*
 * A string-keyed map that readers fill with per-frame results and metadata and then pass on to
 * listeners. storeFrame puts the frame bytes into FrameStorage, using the FrameNumber entry as the
 * id. It then records an ImageFrame under "Image_Frame#_" plus that number. clear(true) walks
 * those keys to release each stored frame before emptying the map. The copy constructor, copy()
 * and merge move entries but not the values behind them, so values are shared.
 */
package com.talbemex.dms.readers;

import android.support.annotation.NonNull;

import com.talbemex.dms.helpers.camerahelper.ImageData;
import com.talbemex.dms.internal.FrameStorage;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DataDictionary {

    public static final String Rotation = "_Rotation";
    public static final String Scale = "_Scale";
    public static final String SymbologiesProcessed = "SymbologiesProcessed";
    /**
     * Keys with this prefix hold stored frames; the rest of the key is the frame id in decimal,
     * and clear parses it back.
     */
    public static final String ImageFrame = "Image_Frame#_";
    public static final String Decode = "Decode_";
    public static final String FrameNumber = "FrameNumber";
    public static final String FrameDropped = "FrameDropped";

    public static final String SmartLabelDetected = "LogoPresent";

    public static final String Decoder_Barcode = "Barcode";
    public static final String Decoder_SmartLabel = "SmartLabel";
    public static final String Decoder_ImageTalbemex = "ImageTalbemex";
    public static final String Decoder_AudioTalbemex = "AudioTalbemex";
    @Deprecated public static final String Decoder_ImageRecognition = "ImageRecognition";

    @Deprecated public static final String ImageRecognitionElapsedTime = "ImageRec_ElapsedTime";
    @Deprecated public static final String ImageRecognitionError        = "ImageRec_Error";
    @Deprecated public static final String ImageRecognitionStatus       = "ImageRec_Status";
    @Deprecated public static final String ImageRecognitionResult       = "ImageRec_Result";

    @Deprecated public static final String   ImageRec_Status_Paused      = "Paused";
    @Deprecated public static final String   ImageRec_Status_Running     = "Running";
    @Deprecated public static final String   ImageRec_Result_Match       = "Match";
    @Deprecated public static final String   ImageRec_Result_NoMatch     = "No Match";

    private HashMap<String, Object> mEntries = new HashMap<String,Object>();

    public DataDictionary() {}
    /**
     * Copies the entries into a new map, but the value objects stay shared with the source.
     */
    public DataDictionary(DataDictionary dict) {
        mEntries.putAll(dict.mEntries);
    }

    /**
     * Returns the live backing map, so any change made through it changes this dictionary.
     */
    public Map<String,Object> getMap() {
        return mEntries;
    }

    public Set<String> getKeys() {
        return mEntries.keySet();
    }

    public Object getValue(String key) {
        return mEntries.get(key);
    }

    public void setValue(String key, Object value) {
        mEntries.put(key, value);
    }

    public void clear(boolean releaseFrames) {
        if (releaseFrames) {
            // Find all of the frames and release them...
            FrameStorage storage = FrameStorage.getInstance();
            for (String key : mEntries.keySet()) {
                if (key.startsWith(ImageFrame)) {
                    // Example: the key "Image_Frame#_12" yields frame id 12, which is then
                    // released in FrameStorage.
                    int frameId = Integer.decode(key.replace(ImageFrame, ""));
                    storage.releaseFrame(frameId);
                }
            }
        }

        mEntries.clear();
    }
    /**
     * Where a key exists in both, the entry from additionalResults overwrites the one here.
     */
    public void merge(DataDictionary additionalResults) {
        mEntries.putAll(additionalResults.mEntries);
    }

    /**
     * Wraps the raw bytes in ImageData, using the frame width, height and formats that
     * FrameStorage currently reports, then stores them through the ImageData overload.
     */
    public boolean storeFrame(@NonNull byte[] image) {
        FrameStorage storage = FrameStorage.getInstance();

        ImageData<byte[]> data = new ImageData<>(image, storage.getFrameWidth(),
                storage.getFrameHeight(), storage.getFrameWidth(),
                1, storage.getHelperFrameFormat(), false);

        return storeFrame(data);
    }

    /**
     * FrameNumber must be set before this call: without it, or when FrameStorage returns no
     * buffer, nothing is stored and the result is false. On success, frame 7, for example, is kept
     * under "Image_Frame#_7".
     */
    public boolean storeFrame(@NonNull ImageData image) {
        boolean result = false;

        Integer frameId = (Integer)getValue(DataDictionary.FrameNumber);
        if (frameId != null) {
            FrameStorage storage = FrameStorage.getInstance();

            byte[] buffer = storage.storeFrame(frameId, image);
            if (buffer != null) {
                ImageFrame frame = new ImageFrame(buffer, storage.getFrameWidth(),
                        storage.getFrameHeight(), storage.getFrameFormat());

                setValue(ImageFrame + Integer.toString(frameId), frame);
                result = true;
            }
        }

        return result;
    }

    /**
     * HashMap.clone gives a new map whose values are the same objects as here.
     */
    public DataDictionary copy() {
        DataDictionary dict = new DataDictionary();
        dict.mEntries = (HashMap<String,Object>)mEntries.clone();

        return dict;
    }

    /**
     * Returns 0 when FrameNumber is absent, so a missing number and frame 0 read the same.
     */
    public int getFrameNumber() {
        int frameNumber = 0;
        Integer frameCount = (Integer) getValue(DataDictionary.FrameNumber);

        if (frameCount != null) {
            frameNumber = frameCount.intValue();
        }

        return frameNumber;
    }
}
