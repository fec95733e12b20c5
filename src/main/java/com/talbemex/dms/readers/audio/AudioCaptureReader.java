package com.talbemex.dms.readers.audio;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.talbemex.dms.R;
import com.talbemex.dms.internal.readers.audioreader.AudioNative;
import com.talbemex.dms.readers.BaseCaptureReader;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.ReaderException;
import com.talbemex.dms.readers.ReaderOptions;

import java.nio.ByteBuffer;

/**
 * AudioCaptureReader derives from BaseCaptureReader. It expects for clients to
 * directly collect mic data. Client will then pass mic data to this class for
 * continuous processing.
 */

public abstract class AudioCaptureReader extends BaseCaptureReader {
    private int mChannels;
    private AudioNative mDetector;
    private static final String TAG = "AudioCaptureReader";
    private int mSampleRate;

    /**
     * Audio must be 16 kHz mono; any other configuration throws before the native module is
     * loaded.
     */
    public AudioCaptureReader(
            int symbologyMask,
            @Nullable ReaderOptions options,
            int sampleRate,
            int channels
    ) throws ReaderException {
        super(symbologyMask, options);

        // The mask must hold at least one audio symbology and no image symbology.
        if (!validateSymbologies(symbologyMask, BaseReader.ReaderType.AudioReader)) {
            throw new ReaderException(R.string.error_dms_reader_no_valid_symbology);
        }

        if (validateSymbologies(symbologyMask, BaseReader.ReaderType.ImageReader)) {
            throw new ReaderException(R.string.error_dms_reader_invalid_symbology);
        }

        // Only 16 kHz mono audio is accepted
        if (sampleRate != 16000 || channels != 1) {
            throw new ReaderException(R.string.error_dms_reader_audio_unsupported_audio_config);
        }

        mSampleRate = sampleRate;
        mChannels = channels;

        try {
            // The detector is given this reader, unlike the synchronous AudioReader.
            mDetector = new AudioNative(this);
            mDetector.start();
        } catch (UnsatisfiedLinkError | SecurityException e) {
            Log.e(TAG, "Unable to load audio watermark module", e);
            throw new ReaderException(R.string.error_dms_reader_missing_module_audio);
        }
    }

    @Override
    public void release() {
        // Holding the lock keeps a concurrent processAudioSamples call from using the detector
        // while it is stopped and cleared.
        mActionLock.lock();
        try {
            if (mDetector != null) {
                mDetector.stop();
            }
            mDetector = null;

            super.release();
        } finally {
            mActionLock.unlock();
        }
    }

    @Override
    public void clearCache() {
        super.clearCache();
        if (mDetector != null) {
            mDetector.clearCache();
        }
    }

    /**
     * Returns the sample rate associated with this AudioCaptureReader.
     *
     * @return The current sample rate.
     */
    public int getSampleRate() {
        return mSampleRate;
    }

    /**
     * Returns the number of channels associated with this AudioCaptureReader.
     *
     * @return The current channels.
     */
    public int getNumChannels() {
        return mChannels;
    }

    @Override
    public void setPerformanceStrategy(BaseReader.PerformanceStrategy strategy) {
        super.setPerformanceStrategy(strategy);
    }

    /**
     * Pass inputBuffer into decoder as a audio buffer. Please note, audio buffer length should be
     * compitable with <em> getSampleRate() and getNumChannels() </em> that you want to pull away. Any
     * mismatch would result a mis-decoded data.
     *
     * @param sampleBuffer The sample buffer to input.
     * @param numSamples The number of samples in the buffer.
     */
    public void processAudioSamples(@NonNull byte[] sampleBuffer, int numSamples)
            throws ReaderException {

        // After release the detector is null and samples are silently dropped.
        mActionLock.lock();
        try {
            if (mDetector != null) {
                // The byte length is twice the sample count, which holds for 16-bit samples; 160
                // samples give 320 bytes. Samples are handed over without waiting for results.
                mDetector.incomingAudioBuffer(sampleBuffer, numSamples * 2);
            }
        } finally {
            mActionLock.unlock();
        }
    }

    /**
     * Pass inputBuffer into decoder as a audio buffer. Please note, audio buffer length should be
     * compitable with <em> getSampleRate() and getNumChannels() </em> that you want to pull away. Any
     * mismatch would result a mis-decoded data. The buffer's position is used as the data length.
     *
     * @param sampleBuffer The sample buffer to input.
     */
    public void processAudioSamples(@NonNull ByteBuffer sampleBuffer)
            throws ReaderException {

        mActionLock.lock();
        try {
            if (mDetector != null) {
                // Only bytes before the position are passed, so the caller must leave the position
                // at the end of the written data rather than flip the buffer. The buffer must be
                // array-backed for array() to succeed.
                mDetector.incomingAudioBuffer(sampleBuffer.array(), sampleBuffer.position());
            }
        } finally {
            mActionLock.unlock();
        }
    }

}
