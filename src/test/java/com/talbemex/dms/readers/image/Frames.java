package com.talbemex.dms.readers.image;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.Arrays;

/**
 * Test pictures: symbols drawn by ZXing in black on a white 320x240 frame, given as NV21 bytes or
 * as an ARGB_8888 bitmap.
 */
final class Frames {
    /**
     * Frame width and height in pixels.
     */
    static final int W = 320, H = 240;
    static final String URL = "https://example.com/a.b?c=d";
    static final String EAN = "4006381333931";
    /** A watermark payload path (CpmBase grammar): a product watermark carrying GTIN-14 00036000291452. */
    static final String WATERMARK = "IMG.KE.WOM1.v9.000036000291452";

    /**
     * Only the luma plane, which starts all white (255).
     */
    private final byte[] mLuma = new byte[W * H];

    Frames() {
        Arrays.fill(mLuma, (byte) 255);
    }

    /** Draws a symbol of the given size with its top-left corner at x, y. */
    Frames draw(String text, BarcodeFormat format, int x, int y, int w, int h) throws WriterException {
        // Nothing is clipped. x + width must stay within W and y + height within H, or the pixels
        // wrap into the next row or run past the array.
        BitMatrix m = new MultiFormatWriter().encode(text, format, w, h);
        for (int j = 0; j < m.getHeight(); j++) {
            for (int i = 0; i < m.getWidth(); i++) {
                if (m.get(i, j)) {
                    mLuma[(y + j) * W + x + i] = 0;
                }
            }
        }
        return this;
    }

    byte[] nv21() {
        // NV21 is W*H luma bytes followed by W*H/2 interleaved VU bytes: 76800 + 38400 = 115200
        // for 320x240.
        byte[] frame = Arrays.copyOf(mLuma, W * H * 3 / 2);
        // A chroma of 128 carries no colour, so the frame stays gray.
        Arrays.fill(frame, W * H, frame.length, (byte) 128);
        return frame;
    }

    Bitmap bitmap() {
        int[] colors = new int[W * H];
        for (int i = 0; i < colors.length; i++) {
            int l = mLuma[i] & 0xff;
            // Opaque, with the luma value copied into R, G and B.
            colors[i] = 0xff000000 | (l << 16) | (l << 8) | l;
        }
        return Bitmap.createBitmap(colors, W, H, Bitmap.Config.ARGB_8888);
    }

    static Frames qr() throws WriterException {
        return new Frames().draw(URL, BarcodeFormat.QR_CODE, 100, 60, 120, 120);
    }

    static Frames ean() throws WriterException {
        return new Frames().draw(EAN, BarcodeFormat.EAN_13, 40, 60, 240, 100);
    }

    /** The watermark carrier in the left half, a QR code in the right half. */
    static Frames watermarkAndQr() throws WriterException {
        // The Data Matrix spans x 20 to 140 and the QR code 180 to 300, so each lies wholly on one
        // side of x = 160.
        return new Frames().draw(WATERMARK, BarcodeFormat.DATA_MATRIX, 20, 60, 120, 120)
                .draw(URL, BarcodeFormat.QR_CODE, 180, 60, 120, 120);
    }
}
