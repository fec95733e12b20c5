/*
 * Holds one frame's pixel bytes along with its width, height and capture format. It can be
 * refilled in place from a source frame whose buffer is no larger, or copied deeply into a new
 * frame. getImageFormat maps the capture format to an android ImageFormat constant.
 */
package com.talbemex.dms.readers;

import android.graphics.ImageFormat;
import android.graphics.Point;
import android.support.annotation.Nullable;

import com.talbemex.dms.readers.image.CaptureFormat;

public class ImageFrame {
    private byte[] mBuffer;
    private int mWidth;
    private int mHeight;
    private CaptureFormat mFormat;


    /**
     * The caller's array is kept, not copied, so later writes to it show through getImageBuffer.
     */
    public ImageFrame(byte[] buffer, int width, int height, CaptureFormat format) {
        mBuffer = buffer;
        mWidth = width;
        mHeight = height;
        mFormat = format;

    }

    /**
     * Returns false and leaves this frame unchanged when from is null or its buffer is longer.
     * Otherwise only from's length is copied, bytes past it keep their old values, and width,
     * height and format are taken from from.
     */
    public boolean copy(ImageFrame from) {
        boolean result = false;

        if (from != null && isLargeEnough(from)) {
            System.arraycopy(from.mBuffer, 0, mBuffer, 0, from.mBuffer.length);

            mWidth = from.mWidth;
            mHeight = from.mHeight;
            mFormat = from.mFormat;

            result = true;
        }

        return result;
    }
    /**
     * Allocates a new array of the same length and copies into it; any exception is printed and
     * null is returned.
     */
    @Nullable public ImageFrame createCopy() {
        ImageFrame img = null;

        try {
            byte[] buffer = new byte[mBuffer.length];
            System.arraycopy(mBuffer, 0, buffer, 0, mBuffer.length);

            img = new ImageFrame(buffer, mWidth, mHeight, mFormat);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return img;
    }

    boolean isLargeEnough(ImageFrame from) {
        return from != null && from.mBuffer.length <= mBuffer.length;
    }

    public byte[] getImageBuffer() {
        return mBuffer;
    }
    public int getImageWidth() {
        return mWidth;
    }
    public int getImageHeight() {
        return mHeight;
    }
    public Point getImageDimensions() {
        return new Point(mWidth, mHeight);
    }
    /**
     * YUV420 reports NV21, ARGB8888 reports JPEG and every other format reports UNKNOWN; a null
     * mFormat throws NullPointerException at the switch.
     */
    public int getImageFormat() {
        int result;

        switch (mFormat) {
            case YUV420:
                result = ImageFormat.NV21;
                break;

            case ARGB8888:
                result = ImageFormat.JPEG;
                break;

            default:
                result = ImageFormat.UNKNOWN;
                break;
        }

        return result;
    }
}
