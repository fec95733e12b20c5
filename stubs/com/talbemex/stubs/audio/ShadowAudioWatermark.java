/*
 * Stand-in for the native library "AudioWatermark" (the maker's, not available): the native methods
 * of AudioNative, as a Robolectric shadow. It cannot read the maker's watermark; it reads a simple
 * tone carrier of its own:
 * - 16 kHz mono 16-bit little-endian samples, one symbol a 2048-sample block (128 ms), each block a
 *   pure tone on bin k of a 2048-point DFT, that is k * 7.8125 Hz;
 * - a run is START (k = 32, 250 Hz), one block a character of the payload path, then END (k = 896,
 *   7000 Hz); a printable ASCII character c (32..126) is k = 64 + 8 * (c - 32), 500 to 6375 Hz;
 * - outside a run, a block starts at the first sample louder than 1000; a block is a symbol when
 *   that bin holds at least half of its energy (Goertzel); any other block abandons the run.
 * Each nativeReceiveData call answers through AudioNative.parseResultString from inside the call,
 * as the library does: [{"detect":1,"cpm_path":"<path>"}] when a run ended in it, else [].
 */
package com.talbemex.stubs.audio;

import com.talbemex.dms.internal.readers.audioreader.AudioNative;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicLong;

@Implements(value = AudioNative.class, isInAndroidSdk = false)
public class ShadowAudioWatermark {
    private static final int BLOCK = 2048;
    private static final int START_BIN = 32;
    private static final int FIRST_CHAR_BIN = 64;
    private static final int CHAR_STEP = 8;
    private static final int END_BIN = 896;
    private static final int ONSET = 1000;
    private static final AtomicLong sHandles = new AtomicLong();

    @RealObject
    private AudioNative mReal;
    private final short[] mWindow = new short[BLOCK];
    private int mFill;
    /** The characters of the run being read; null while waiting for START */
    private StringBuilder mPath;
    private boolean mIdle;

    @Implementation
    protected long nativeInitialize() {
        nativeReset(0);
        return sHandles.incrementAndGet();
    }

    @Implementation
    protected void nativeDeinitialize(long handle) {
        nativeReset(handle);
    }

    @Implementation
    protected void nativeSetIdle(long handle, int value) {
        mIdle = value != 0;
    }

    @Implementation
    protected void nativeReset(long handle) {
        mFill = 0;
        mPath = null;
    }

    @Implementation
    protected void nativeReceiveData(long handle, ByteBuffer data, int length) {
        String found = null;
        ByteBuffer samples = data.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; !mIdle && i + 1 < length; i += 2) {
            short s = samples.getShort(data.position() + i);
            if (mFill == 0 && mPath == null && Math.abs(s) < ONSET) {
                continue;
            }
            mWindow[mFill++] = s;
            if (mFill < BLOCK) {
                continue;
            }
            mFill = 0;
            int bin = toneBin(mWindow);
            int c = 32 + (bin - FIRST_CHAR_BIN) / CHAR_STEP;
            if (bin == START_BIN) {
                mPath = new StringBuilder();
            } else if (mPath != null && bin == END_BIN) {
                found = mPath.toString();
                mPath = null;
            } else if (mPath != null && bin >= FIRST_CHAR_BIN && c <= 126 && (bin - FIRST_CHAR_BIN) % CHAR_STEP == 0) {
                mPath.append((char) c);
            } else {
                mPath = null;
            }
        }
        String json = found == null ? "[]" : "[{\"detect\":1,\"cpm_path\":" + JSONObject.quote(found) + "}]";
        ReflectionHelpers.callInstanceMethod(mReal, "parseResultString", ClassParameter.from(String.class, json));
    }

    /** The candidate bin that holds at least half of the block's energy, or -1. */
    private static int toneBin(short[] block) {
        double energy = 0;
        for (short s : block) {
            energy += (double) s * s;
        }
        int best = -1;
        double bestPower = 0;
        for (int bin = START_BIN; bin <= END_BIN; bin += CHAR_STEP) {
            double coeff = 2 * Math.cos(2 * Math.PI * bin / BLOCK);
            double s1 = 0, s2 = 0;
            for (short s : block) {
                double s0 = s + coeff * s1 - s2;
                s2 = s1;
                s1 = s0;
            }
            double power = s1 * s1 + s2 * s2 - coeff * s1 * s2;
            if (power > bestPower) {
                bestPower = power;
                best = bin;
            }
        }
        // A pure tone on a bin gives |X|^2 = N / 2 * energy.
        return energy > 0 && bestPower >= 0.5 * BLOCK / 2 * energy ? best : -1;
    }
}
