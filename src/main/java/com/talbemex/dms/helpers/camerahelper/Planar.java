package com.talbemex.dms.helpers.camerahelper;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Packs the separate Y, U and V planes of a Camera2 YUV_420_888 image into one NV21 frame.
 */
class Planar {

    private Planar() {
    }

    /**
     * Writes the Y plane and then the V,U pairs (NV21) into dst from index 0, width*height*3/2
     * bytes, by absolute index: dst may come with its limit at 0 and its position and limit are
     * left as they are. The Y row stride is taken from the Y plane's size, as it is not passed.
     * A chroma sample lies at row*rowStride + column*pixelStride in its plane, and a sample past
     * the end of a plane is left out, so uvWidth and uvHeight are not needed to find it.
     *
     * @param dst ByteBuffer that receives the frame, at least width*height*3/2 bytes.
     * @param y luma plane.
     * @param u chroma plane U (Cb).
     * @param v chroma plane V (Cr).
     * @param width image width.
     * @param height image height.
     * @param uvWidth bytes a row of the chroma planes.
     * @param uvHeight rows in the chroma planes.
     * @param pixelStride distance between chroma samples in a row.
     * @param rowStride distance between chroma rows.
     */
    static void packYvuInterleaved(Buffer dst, ByteBuffer y, ByteBuffer u, ByteBuffer v, int width,
                                   int height, int uvWidth, int uvHeight, int pixelStride, int rowStride) {
        // A duplicate keeps dst's position and limit. Absolute puts still obey the limit, so it is
        // raised to the capacity.
        ByteBuffer out = ((ByteBuffer) dst).duplicate();
        out.limit(out.capacity());
        // A Y plane holds (height-1) full rows plus one row of width bytes. For example, 640x480
        // with y.limit 337856 gives (337856-640)/479 = 704.
        int yRowStride = (height > 1) ? (y.limit() - width) / (height - 1) : width;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                out.put(row * width + col, y.get(row * yRowStride + col));
            }
        }
        // Chroma starts after width*height luma bytes. For example, 640x480 starts at 307200, and
        // 153600 chroma bytes follow.
        int index = width * height;
        int uvEnd = Math.min(u.limit(), v.limit());
        for (int row = 0; row < height / 2; row++) {
            // index moves on by 2 even when a sample is skipped, so later pairs stay in their
            // places.
            for (int col = 0; col < width / 2; col++, index += 2) {
                int at = row * rowStride + col * pixelStride;
                if (at < uvEnd) {
                    // NV21 stores V before U.
                    out.put(index, v.get(at));
                    out.put(index + 1, u.get(at));
                }
            }
        }
    }
}
