package com.talbemex.dms.readers.audio;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.talbemex.dms.R;
import com.talbemex.dms.imported.utils.Metrics;
import com.talbemex.dms.internal.readers.audioreader.AudioNative;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.ReadResult;
import com.talbemex.dms.readers.ReaderException;
import com.talbemex.dms.readers.ReaderOptions;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * AudioReader derives from BaseReader. This class manages the
 * processing of raw audio data. The type of media
 * to be read is set as a bit mask.
 *
 * @see ReaderOptions
 */

public class AudioReader extends BaseReader{
    private int mChannels;
    private AudioNative mDetector;
    private static final String TAG = "AudioReader";
    private int mSampleRate;

    /**
     * Constructor for the AudioReader class.
     *
     * @param symbologyMask The read types to enable
     * @param options The options to be applied
     * @param sampleRate The sample rate of the audio stream
     * @param channels The channels in audio stream
     * @throws ReaderException If the symbologies or audio configuration are invalid, or the
     * audio module cannot be loaded
     * @see ReaderOptions
     */

    public AudioReader(
            int symbologyMask,
            @Nullable ReaderOptions options,
            int sampleRate,
            int channels
    ) throws ReaderException{
        super(symbologyMask, options);

        // The mask must contain an audio symbology and must not contain any image symbology.
        if (!validateSymbologies(symbologyMask, ReaderType.AudioReader)) {
            throw new ReaderException(R.string.error_dms_reader_no_valid_symbology);
        }

        if (validateSymbologies(symbologyMask, ReaderType.ImageReader)) {
            throw new ReaderException(R.string.error_dms_reader_invalid_symbology);
        }

        // Only 16 kHz mono audio is accepted
        if (sampleRate != 16000
                || channels != 1) {
            throw new ReaderException(R.string.error_dms_reader_audio_unsupported_audio_config);
        }

        mSampleRate = sampleRate;
        mChannels = channels;

        try {
            // The true argument selects the synchronous detector used by incomingAudioBufferSync.
            mDetector = new AudioNative(true);
            mDetector.start();
        } catch (UnsatisfiedLinkError | SecurityException e) {
            Log.e(TAG, "Unable to load audio watermark module", e);
            throw new ReaderException(R.string.error_dms_reader_missing_module_audio);
        }
    }

    /**
     * Clears the detector's cache of symbology data.
     */
    @Override
    public void clearCache() {
        super.clearCache();
        if (mDetector != null) {
            mDetector.clearCache();
        }
    }

    /**
     * Returns the sample rate associated with this AudioReader.
     *
     * @return The current sample rate.
     */
    public int getSampleRate() {
        return mSampleRate;
    }

    /**
     * Returns the number of channels associated with this AudioReader.
     *
     * @return The current channels.
     */
    public int getNumChannels() {
        return mChannels;
    }

    @Override
    public void setPerformanceStrategy(PerformanceStrategy strategy) {
        super.setPerformanceStrategy(strategy);

        // The strategy is forwarded so the native detector matches the base reader.
        if (mDetector != null) {
            mDetector.setPerformanceStrategy(strategy);
        }
    }

    /**
     * Pass inputBuffer into decoder as a audio buffer. Please note, audio buffer length should be
     * compatible with <em> getSampleRate() and getNumChannels() </em> that you want to pull away. Any
     * mismatch would result a miss-decoded data.
     *
     * @param sampleBuffer The sample buffer to input.
     * @param numSamples The number of samples in the buffer.
     * @return The list of ReadResults decoded from the samples, or null.
     */
    @Nullable
    public List<ReadResult> processAudioSamples(@NonNull byte[] sampleBuffer, int numSamples)
            throws ReaderException {
        List<ReadResult> result;

        mActionLock.lock();
        try {
            if (mDetector == null) {
                // After release this returns null rather than throwing.
                return null;
            }

            // Byte length is numSamples times two, so 160 samples give 320 bytes; results are
            // returned synchronously from this call.
            result = mDetector.incomingAudioBufferSync(sampleBuffer, numSamples * 2);
        } finally {
            mActionLock.unlock();
        }
        return result;
    }

    /**
     * Pass inputBuffer into decoder as a audio buffer. Please note, audio buffer length should be
     * compitable with <em> getSampleRate() and getNumChannels() </em> that you want to pull away. Any
     * mismatch would result a mis-decoded data. The buffer's position is used as the data length.
     *
     * @param sampleBuffer The sample buffer to input.
     * @return The list of ReadResults decoded from the samples, or null.
     */
    @Nullable
    public List<ReadResult> processAudioSamples(@NonNull ByteBuffer sampleBuffer)
            throws Exception {
        List<ReadResult> result;

        mActionLock.lock();
        try {
            if (mDetector == null) {
                return null;
            }

            // The position, not the limit, is the data length, so a flipped buffer would pass zero
            // bytes; the buffer must be array-backed.
            result = mDetector.incomingAudioBufferSync(sampleBuffer.array(), sampleBuffer.position());
            if (result != null) {
                // Only this overload reports read metrics; the byte array overload does not.
                for (ReadResult rslt : result) {
                    Metrics.getInstance().reportReadMetric(rslt.getDecodedPayload());
                }
            }
        } finally {
            mActionLock.unlock();
        }
        return result;
    }

    @Override
    public void release() {
        // The lock keeps release from stopping the detector while a processAudioSamples call is
        // still using it.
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

}
