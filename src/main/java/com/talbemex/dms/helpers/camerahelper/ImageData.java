/*
 * Holds one captured image buffer together with its size, row and pixel strides, format, bitmap
 * flag, region, capture metadata, gains and transform. The first constructor takes the layout
 * explicitly. The second reuses the layout of an earlier frame for a new buffer.
 */
package com.talbemex.dms.helpers.camerahelper;

import android.hardware.camera2.CaptureResult;

/**
 * Image buffer together with its size, layout and capture information.
 */
public class ImageData<BufferType> {
        public BufferType mImageData;
        public int mRowBytes;
        public int mPixelStride;
        public int mWidth;
        public int mHeight;
        public HelperCaptureFormat mImageFormat;
        public boolean mIsBitmap;
        public int mRegionOffsetX;  //useful when dealing with bitmap
        public int mRegionOffsetY;
        public int mRegionWidth;
        public int mRegionHeight;
        public CaptureResult mCaptureMeta;
        public float[] mGains;
        public float[] mTransform; //matrix for surfacetexture

        public ImageData( BufferType ImageBits, int width, int height, int bytesperrow, int pixelstide, HelperCaptureFormat format, boolean bitmap )
        {
            mImageData = ImageBits;
            mWidth = width;
            mHeight = height;
            mRowBytes = bytesperrow;
            mPixelStride = pixelstide;
            mImageFormat = format;
            mIsBitmap = bitmap;
        }

        /**
         * Copies the size, strides, format, bitmap flag, gains and transform from previousFrame,
         * but leaves the region fields at 0 and mCaptureMeta null. The gains and transform arrays
         * are shared by reference, so writing to one frame's arrays also changes the other
         * frame's.
         */
        public ImageData(BufferType newData, ImageData previousFrame)
        {
            mImageData = newData;
            mWidth = previousFrame.mWidth;
            mHeight = previousFrame.mHeight;
            mRowBytes = previousFrame.mRowBytes;
            mPixelStride = previousFrame.mPixelStride;
            mImageFormat = previousFrame.mImageFormat;
            mIsBitmap = previousFrame.mIsBitmap;
            mGains = previousFrame.mGains;
            mTransform = previousFrame.mTransform;
        }
}
