package com.talbemex.stubs;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the native library "ImageBarcode" behind ReaderBarcode (a Robolectric shadow of its
 * native methods); the decoding itself is done by ZXing.
 * <ul>
 * <li>Each nativeInitialize makes an instance with its own handle, mask and options.</li>
 * <li>Pixels: luma from the first plane for the YUV formats (1, 5), or from RGBA pixels for
 * ARGB8888 (4); only the region Java passes is searched, and only for the symbologies of the mask.</li>
 * <li>requireConsecutive: a code is reported only when this instance's previous read found the
 * same code. With invertedReadInterval N &gt; 0, every Nth frame is also tried inverted.</li>
 * <li>Answer: the JSON NativeQRBarData reads; code is the hex of its UTF-8 bytes, type the bit of
 * its symbology, points TL, TR, BL, BR of its bounding box relative to the region.</li>
 * </ul>
 */
@Implements(className = "com.talbemex.dms.internal.readers.barcodereader.ReaderBarcode")
public class ShadowReaderBarcode {
    private static final int[] BITS = {0x10, 0x20, 0x40, 0x80, 0x100, 0x200, 0x400, 0x800,
            0x10000, 0x80000, 0x100000};
    private static final BarcodeFormat[] FORMATS = {BarcodeFormat.UPC_A, BarcodeFormat.UPC_E,
            BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.CODE_39, BarcodeFormat.CODE_128,
            BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED, BarcodeFormat.QR_CODE, BarcodeFormat.ITF,
            BarcodeFormat.ITF};
    private static final int ITF_GTIN_14 = 0x80000;
    private static final int ITF_VARIABLE = 0x100000;

    private static final AtomicLong sNextHandle = new AtomicLong(1);
    private static final Map<Long, Instance> sInstances = new ConcurrentHashMap<>();

    private static class Instance {
        int mMask;
        int mInvertedReadInterval;
        boolean mRequireConsecutive = true;
        String mLastRead;
    }

    @Implementation
    protected long nativeInitialize(int mask) {
        Instance instance = new Instance();
        instance.mMask = mask;
        long handle = sNextHandle.getAndIncrement();
        sInstances.put(handle, instance);
        return handle;
    }

    @Implementation
    protected void nativeUninitialize(long handle) {
        sInstances.remove(handle);
    }

    @Implementation
    protected void nativeSetOptions(long handle, int invertedReadInterval, boolean requireConsecutive) {
        Instance instance = sInstances.get(handle);
        if (instance != null) {
            synchronized (instance) {
                instance.mInvertedReadInterval = invertedReadInterval;
                instance.mRequireConsecutive = requireConsecutive;
            }
        }
    }

    @Implementation
    protected String nativeReadImage(long handle, Object image, int width, int height, int rowBytes,
            int originX, int originY, int regionWidth, int regionHeight, int pixelFormat, int frameNumber)
            throws JSONException {
        Instance instance = sInstances.get(handle);
        if (instance == null || !(image instanceof ByteBuffer)) {
            return null;
        }
        long start = System.nanoTime();
        int left = clamp(originX, width), top = clamp(originY, height);
        int w = clamp(left + regionWidth, width) - left, h = clamp(top + regionHeight, height) - top;
        byte[] luma = luma((ByteBuffer) image, rowBytes, pixelFormat, left, top, w, h);

        synchronized (instance) {
            Result result = null;
            int type = 0;
            if (luma != null && w > 0 && h > 0) {
                LuminanceSource source = new PlanarYUVLuminanceSource(luma, w, h, 0, 0, w, h, false);
                result = decode(source, instance.mMask);
                if (result == null && instance.mInvertedReadInterval > 0
                        && frameNumber % instance.mInvertedReadInterval == 0) {
                    result = decode(source.invert(), instance.mMask);
                }
                type = result == null ? 0 : typeOf(result, instance.mMask);
            }
            String code = type == 0 ? null : codeOf(result);
            String read = code == null ? null : type + ":" + code;
            boolean report = read != null && (!instance.mRequireConsecutive || read.equals(instance.mLastRead));
            instance.mLastRead = read;

            JSONArray barcodes = new JSONArray();
            JSONArray locations = new JSONArray();
            if (report) {
                barcodes.put(new JSONObject().put("code", hex(code.getBytes(StandardCharsets.UTF_8)))
                        .put("decoder", result.getBarcodeFormat().name()).put("type", type));
                if (result.getResultPoints() != null && result.getResultPoints().length > 0) {
                    locations.put(new JSONObject().put("points", corners(result.getResultPoints())));
                }
            }
            JSONObject perf = new JSONObject().put("operation", 0)
                    .put("time", (int) ((System.nanoTime() - start) / 1000000)).put("success", report ? 1 : 0);
            return new JSONObject().put("locations", locations).put("barcodes", barcodes)
                    .put("perfdata", new JSONArray().put(perf)).put("frame", frameNumber).toString();
        }
    }

    /**
     * The luma of a w x h region at (left, top): the plane's bytes for YUV formats (1, 5), and
     * (R + 2G + B) / 4 of RGBA pixels for ARGB8888 (4); null for any other format.
     */
    static byte[] luma(ByteBuffer plane, int rowBytes, int format, int left, int top, int w, int h) {
        if (format != 1 && format != 4 && format != 5) {
            return null;
        }
        byte[] out = new byte[Math.max(w, 0) * Math.max(h, 0)];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int at = (top + y) * rowBytes;
                if (format == 4) {
                    at += (left + x) * 4;
                    int r = plane.get(at) & 0xff, g = plane.get(at + 1) & 0xff, b = plane.get(at + 2) & 0xff;
                    out[y * w + x] = (byte) ((r + 2 * g + b) / 4);
                } else {
                    out[y * w + x] = plane.get(at + left + x);
                }
            }
        }
        return out;
    }

    static int clamp(int value, int max) {
        return Math.max(0, Math.min(value, max));
    }

    private static Result decode(LuminanceSource source, int mask) {
        EnumSet<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);
        for (int i = 0; i < BITS.length; i++) {
            if ((mask & BITS[i]) != 0) {
                formats.add(FORMATS[i]);
            }
        }
        if (formats.isEmpty()) {
            return null;
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
        } catch (com.google.zxing.ReaderException e) {
            return null;
        }
    }

    /** The mask bit of a result; ITF of 14 digits is ITF GTIN-14 when the mask has it. 0 if none. */
    private static int typeOf(Result result, int mask) {
        if (result.getBarcodeFormat() == BarcodeFormat.ITF) {
            if (result.getText().length() == 14 && (mask & ITF_GTIN_14) != 0) {
                return ITF_GTIN_14;
            }
            return mask & ITF_VARIABLE;
        }
        for (int i = 0; i < BITS.length; i++) {
            if (FORMATS[i] == result.getBarcodeFormat()) {
                return mask & BITS[i];
            }
        }
        return 0;
    }

    /** The decoded text; a DataBar gives its GS1 element string, AI 01 and the GTIN-14. */
    private static String codeOf(Result result) {
        if (result.getBarcodeFormat() == BarcodeFormat.RSS_14) {
            return "01" + result.getText();
        }
        return result.getText();
    }

    private static JSONArray corners(ResultPoint[] points) {
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = 0, maxY = 0;
        for (ResultPoint p : points) {
            minX = Math.min(minX, p.getX());
            minY = Math.min(minY, p.getY());
            maxX = Math.max(maxX, p.getX());
            maxY = Math.max(maxY, p.getY());
        }
        int l = Math.round(minX), t = Math.round(minY), r = Math.round(maxX), b = Math.round(maxY);
        return new JSONArray().put(new JSONArray().put(l).put(t)).put(new JSONArray().put(r).put(t))
                .put(new JSONArray().put(l).put(b)).put(new JSONArray().put(r).put(b));
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
