package com.talbemex.stubs;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.datamatrix.DataMatrixReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the native library "ImageWatermark" behind ReaderTalbemex (a Robolectric shadow of
 * its native methods). No package reads the real watermark, so this one has a carrier of its own:
 * the frame shows a DataMatrix symbol whose text is the payload path, read with ZXing.
 * <ul>
 * <li>Pixels: luma from the first plane for the YUV formats (1, 5), RGBA pixels for ARGB8888 (4),
 * 16-bit little-endian samples scaled to their maximum for raw frames.</li>
 * <li>Only the normalised region from nativeSetImageRegion (default the whole frame) is searched.
 * ZXing's DataMatrix detector grows a white rectangle from the centre of what it is given, so the
 * region is first split into its dark blobs (8-connected cells of a coarse grid holding a pixel
 * darker than mid-range) and each blob, with a one-cell margin, is decoded on its own, largest
 * first.</li>
 * <li>Answer: null when no carrier is found, else the JSON ReaderTalbemex reads: eCoreReadResult 1,
 * strPayloadPath the symbol's text, PayloadIsPrivate false, eCategory "ImageTalbemex", the frame
 * number, scale (symbol width over region width), rotation (of the symbol's bottom edge), centre
 * and location in frame pixels, and the sparkle fields.</li>
 * </ul>
 */
@Implements(className = "com.talbemex.dms.internal.readers.imagereader.ReaderTalbemex")
public class ShadowReaderTalbemex {
    private static final AtomicLong sNextHandle = new AtomicLong(1);
    private static final Map<Long, Instance> sInstances = new ConcurrentHashMap<>();

    private static class Instance {
        volatile float[] mRegion = {0f, 0f, 1f, 1f};
        volatile int[] mLastBlock;
    }

    @Implementation
    protected long nativeInitialize(int mask, int coreFormat, int dlsModeIndex, String options, byte[] keyBlob) {
        long handle = sNextHandle.getAndIncrement();
        sInstances.put(handle, new Instance());
        return handle;
    }

    @Implementation
    protected void nativeUninitialize(long handle) {
        sInstances.remove(handle);
    }

    @Implementation
    protected boolean nativeSetImageRegion(long handle, float left, float top, float right, float bottom) {
        Instance instance = sInstances.get(handle);
        if (instance == null) {
            return false;
        }
        instance.mRegion = new float[] {left, top, right, bottom};
        return true;
    }

    @Implementation
    protected String nativeGetImageRegion(long handle) {
        Instance instance = sInstances.get(handle);
        if (instance == null || instance.mLastBlock == null) {
            return null;
        }
        int[] b = instance.mLastBlock;
        return b[0] + "," + b[1] + "," + b[2] + "," + b[3];
    }

    @Implementation
    protected String nativeReadImage(long handle, ByteBuffer plane, int width, int height, int rowBytes,
            int coreFormat, int frameNumber) throws JSONException {
        return read(handle, plane, width, height, rowBytes, coreFormat, frameNumber);
    }

    @Implementation
    protected String nativeReadImageRaw(long handle, ByteBuffer plane, int width, int height, int rowBytes,
            int orientation, int frameNumber, float[] colorTransform, float[] colorGains) throws JSONException {
        return read(handle, plane, width, height, rowBytes, 6, frameNumber);
    }

    private static String read(long handle, ByteBuffer plane, int width, int height, int rowBytes,
            int format, int frameNumber) throws JSONException {
        Instance instance = sInstances.get(handle);
        if (instance == null || plane == null) {
            return null;
        }
        long start = System.nanoTime();
        float[] region = instance.mRegion;
        int left = ShadowReaderBarcode.clamp(Math.round(width * region[0]), width);
        int top = ShadowReaderBarcode.clamp(Math.round(height * region[1]), height);
        int w = ShadowReaderBarcode.clamp(Math.round(width * region[2]), width) - left;
        int h = ShadowReaderBarcode.clamp(Math.round(height * region[3]), height) - top;
        instance.mLastBlock = new int[] {left, top, left + w, top + h};
        if (w <= 0 || h <= 0) {
            return null;
        }
        byte[] luma = format == 6 ? rawLuma(plane, rowBytes, left, top, w, h)
                : ShadowReaderBarcode.luma(plane, rowBytes, format, left, top, w, h);
        if (luma == null) {
            return null;
        }

        for (int[] part : blobs(luma, w, h)) {
            Result result = decode(luma, w, h, part);
            if (result != null) {
                return answer(result, part[0] + left, part[1] + top, w, frameNumber, start);
            }
        }
        return null;
    }

    /** Boxes {x, y, width, height} of the dark blobs of a w x h luma image, with a margin, largest first. */
    private static List<int[]> blobs(byte[] luma, int w, int h) {
        int min = 255, max = 0;
        for (byte b : luma) {
            min = Math.min(min, b & 0xff);
            max = Math.max(max, b & 0xff);
        }
        int cell = Math.max(4, Math.min(w, h) / 64), gw = (w + cell - 1) / cell, gh = (h + cell - 1) / cell;
        boolean[] dark = new boolean[gw * gh];
        for (int i = 0; i < luma.length; i++) {
            if ((luma[i] & 0xff) < (min + max) / 2) {
                dark[(i / w / cell) * gw + (i % w) / cell] = true;
            }
        }
        List<int[]> boxes = new ArrayList<>();
        int[] stack = new int[gw * gh];
        for (int start = 0; start < dark.length; start++) {
            if (!dark[start]) {
                continue;
            }
            int x0 = gw, y0 = gh, x1 = 0, y1 = 0, top = 0;
            dark[start] = false;
            stack[top++] = start;
            while (top > 0) {
                int at = stack[--top], cx = at % gw, cy = at / gw;
                x0 = Math.min(x0, cx);
                y0 = Math.min(y0, cy);
                x1 = Math.max(x1, cx);
                y1 = Math.max(y1, cy);
                for (int ny = Math.max(0, cy - 1); ny <= Math.min(gh - 1, cy + 1); ny++) {
                    for (int nx = Math.max(0, cx - 1); nx <= Math.min(gw - 1, cx + 1); nx++) {
                        if (dark[ny * gw + nx]) {
                            dark[ny * gw + nx] = false;
                            stack[top++] = ny * gw + nx;
                        }
                    }
                }
            }
            int left = Math.max(0, (x0 - 1) * cell), up = Math.max(0, (y0 - 1) * cell);
            boxes.add(new int[] {left, up, Math.min(w, (x1 + 2) * cell) - left, Math.min(h, (y1 + 2) * cell) - up});
        }
        boxes.sort((a, b) -> b[2] * b[3] - a[2] * a[3]);
        return boxes;
    }

    private static Result decode(byte[] luma, int w, int h, int[] part) {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            return new DataMatrixReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(luma, w, h, part[0], part[1], part[2], part[3], false))), hints);
        } catch (com.google.zxing.ReaderException e) {
            return null;
        }
    }

    /** The JSON of a found carrier; its points (top-left, bottom-left, bottom-right, top-right) are moved by x, y into the frame. */
    private static String answer(Result result, int x, int y, int regionWidth, int frameNumber, long start)
            throws JSONException {
        ResultPoint[] p = result.getResultPoints();
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = 0, maxY = 0;
        JSONArray marks = new JSONArray();
        for (ResultPoint point : p) {
            minX = Math.min(minX, point.getX());
            minY = Math.min(minY, point.getY());
            maxX = Math.max(maxX, point.getX());
            maxY = Math.max(maxY, point.getY());
            marks.put(new JSONArray().put(Math.round(point.getX()) + x).put(Math.round(point.getY()) + y));
        }
        double scale = (maxX - minX) / regionWidth;
        double rotation = p.length < 3 ? 0.0
                : Math.toDegrees(Math.atan2(p[2].getY() - p[1].getY(), p[2].getX() - p[1].getX()));
        int centerX = Math.round((minX + maxX) / 2) + x, centerY = Math.round((minY + maxY) / 2) + y;
        String block = Math.round(minX + x) + "," + Math.round(minY + y) + "," + Math.round(maxX + x) + ","
                + Math.round(maxY + y);
        return new JSONObject().put("eCoreReadResult", 1)
                .put("strPayloadPath", result.getText())
                .put("PayloadIsPrivate", false)
                .put("eCategory", "ImageTalbemex")
                .put("nFrameIndex", frameNumber)
                .put("meta_fineScale", scale)
                .put("meta_rotationDegrees", rotation)
                .put("DES", "DataMatrix")
                .put("meta_payloadId", result.getText().hashCode())
                .put("meta_relativeSignalStrength", 100)
                .put("meta_messageCorrelation", 100)
                .put("meta_centerX", centerX)
                .put("meta_centerY", centerY)
                .put("meta_coarseScale", (int) Math.round(scale * 100))
                .put("meta_fineLocationX", Math.round(minX) + x)
                .put("meta_fineLocationY", Math.round(minY) + y)
                .put("meta_timeToReadMicroseconds", (int) ((System.nanoTime() - start) / 1000))
                .put("block_locations", block)
                .put("mark_location_array", marks.toString())
                .put("num_marks", 1)
                .toString();
    }

    /** Raw sensor frames: 16-bit little-endian samples, scaled so the largest in the region is 255. */
    private static byte[] rawLuma(ByteBuffer plane, int rowBytes, int left, int top, int w, int h) {
        ByteBuffer buffer = plane.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        int[] samples = new int[w * h];
        int max = 1;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                samples[y * w + x] = buffer.getShort((top + y) * rowBytes + (left + x) * 2) & 0xffff;
                max = Math.max(max, samples[y * w + x]);
            }
        }
        byte[] out = new byte[w * h];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) (samples[i] * 255 / max);
        }
        return out;
    }
}
