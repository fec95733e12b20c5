/*
 * Draws audio data onto an Android Canvas in four styles: a bitmap that grows with the loudest FFT
 * bin in a range, a closed polar outline of magnitudes, and two oscilloscope traces of 16-bit
 * samples read from a ByteBuffer. Each method is independent and draws in a single pass. The
 * slope, scale and last-point values live in static fields, so every call overwrites what the
 * previous one left there, and the drawing matrix is shared across calls too.
 */
package com.talbemex.dms.helpers.audiohelper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.nio.ByteBuffer;

/**
 * Audio visualization helpers.
 */
class AudioVisualizer
{
    /**
     * Shared by both branches of bitmapPulse; setScale resets it on each call, so no earlier
     * translation carries over.
     */
    private static final Matrix mCircleMatrix = new Matrix();
    /**
     * Overwritten by both oscilloscope methods before they read it.
     */
    private static float  mfSlope       = 0.00003051851f;

    /**
     * Scratch state for the oscilloscope methods; frequencyCircle declares locals with these names
     * and leaves these static fields alone.
     */
    private static float lastY       = 0;
    private static int   length      = 0;
    private static float lastX      = 0;
    private static float y            = 0;
    private static float linearScale = 0;
    /**
     * frequencyCircle takes a parameter with the same name, which hides this field inside that
     * method.
     */
    private static final int mnvMaxDeviation = 8;
    /**
     * Degrees of arc given to each magnitude value; set on every frequencyCircle call.
     */
    private static float  mfvDegPerValue;

    /**
     * Scales the bitmap about the view centre by the peak absolute value found in bins
     * LOW_THRESHOLD up to HIGH_THRESHOLD - 1, which must be valid indices into fftBuff.
     */
    public static void bitmapPulse(float[] fftBuff, Canvas c, Paint paint, int w, int h,
                                   Bitmap bitmap, int LOW_THRESHOLD, int HIGH_THRESHOLD)
    {
        if (fftBuff != null) {
            float max = 0;
            for (int i = LOW_THRESHOLD; i < HIGH_THRESHOLD; i++) {
                if (Math.abs(fftBuff[i]) > max) max = Math.abs(fftBuff[i]);
            }
            // A silent range gives scale 1.0; a peak of 0.4 gives 0.4 * 0.5 + 1.0 = 1.2.
            float scale = (float) (max * 0.5 + 1.0);
            mCircleMatrix.setScale(scale, scale);
            // Centres the scaled bitmap: with w = 400, a 100-pixel-wide bitmap and scale 1.2, x =
            // 200 - 50 * 1.2 = 140, and the halves use integer division first.
            mCircleMatrix.postTranslate(
                    ((w / 2) - ((bitmap.getWidth() / 2) * scale)),
                    ((h / 2) - ((bitmap.getHeight() / 2) * scale)));
            c.drawBitmap(bitmap, mCircleMatrix, paint);
        } else {
            // With no FFT data the bitmap is drawn centred at its natural size.
            mCircleMatrix.setScale(1.f, 1.f);
            mCircleMatrix.postTranslate(
                    (w / 2) - (bitmap.getWidth() / 2),
                    (h / 2) - (bitmap.getHeight() / 2));
            c.drawBitmap(bitmap, mCircleMatrix, paint);
        }
    }

    /**
     * Traces the first half of buff as a closed outline around a circle of radius mnvRadius, with
     * each value pushing its point outward by 8 times its magnitude.
     */
    public static void frequencyCircle(float buff[], int bytesInBuff, Canvas c, Paint paint,
                                       Paint paint2, Paint paint3,
                                       int pixelInterpolation, int width,
                                       int height, int mnvRadius, int mnvMaxDeviation)
    {


        // The first point is kept so the outline can be closed back to it after the loop.
        boolean bStartedFirst = false;
        int firstX = 0, firstY = 0, lastX = 0, lastY = 0;

        // Map magnitudes to degrees and display

        mfvDegPerValue = (float) 360.0 / (float) (buff.length / 2);

        // Only the first half of buff is plotted; 720 entries give 360 values and 1 degree per
        // value, and pixelInterpolation skips values, so it must be positive for the loop to end.
        // With fewer than two entries the loop never runs and only a zero-length line at the
        // origin is drawn.
        for(int i = 0; i < buff.length / 2; i += pixelInterpolation)
        {
            float rad = (float) (i * mfvDegPerValue * Math.PI / 180.0);
            float mag = 8.0f * buff[i];
            // Adding PI/2 puts value 0 straight above the centre; growing angles then move right
            // and down, so the outline runs clockwise on screen.
            int x = (int) (width / 2 - (mnvRadius + mag) * Math.cos(rad + Math.PI/2));
            // The centre is raised by twice mnvMaxDeviation from the middle of the view.
            int y = (int) (height / 2 - mnvMaxDeviation*2 - (mnvRadius + mag) * Math.sin(rad + Math.PI/2));
            if( !bStartedFirst )
            {
                firstX = x;
                firstY = y;

                // A zero-length line drawn with paint2 marks the starting point.
                c.drawLine(x, y, x, y, paint2);

                bStartedFirst = true;
            }
            else
            {
                c.drawLine(lastX, lastY, x, y, paint);
            }
            lastX = x;
            lastY = y;
        }
        // Joins the last point back to the first to close the shape.
        c.drawLine(lastX, lastY, firstX, firstY, paint);
    }


    /**
     * Draws buff as a trace centred on h/2, taking the sample count from the buffer capacity and
     * drawing at half alpha.
     */
    public static void oscilloscope(ByteBuffer buff, int bytesInBuff, Canvas c, Paint paint, Paint paint2, Paint paint3,
                                    int pixelInterpolation, int w, int h)
    {
        //mfSlope is the vertical factor and assumes 16 bit shorts for samples
        //length is the number of samples stored in the buffer, each 16 bit short is two bytes

        length = buff.capacity()/2;

        // The trace always begins at the left edge, using sample 0.
        lastX = 0;
        // The first point is scaled with this call's slope, like the rest.
        mfSlope = (float) h / 2f / 22000;
        // Positive samples are drawn above the centre line because screen y grows downward.
        lastY = h / 2 - mfSlope * buff.getShort(0);

        // Samples per pixel: a 4096-byte buffer holds 2048 samples, so w = 512 gives 4.
        linearScale = (float) length / w;

        // A copy is changed so the caller's paint keeps its alpha.
        Paint newPaint = new Paint(paint);
        newPaint.setAlpha(127);


        // With linearScale 4, x = 10 reads sample 40 at byte offset 80.
        for (int x = 1; x < w; x += pixelInterpolation) {
            // linearScale counts samples; each 16-bit sample is two bytes.
            y = mfSlope * buff.getShort(((int) (x * linearScale)) * 2);
            y = h / 2 - y;

            c.drawLine(lastX, lastY, x, y, newPaint);
            lastX = x;
            lastY = y;
        }
    }

    //render a standard oscilloscope
    public static void standardOscilloscope(ByteBuffer buff, int length, Canvas c, Paint paint, int pixelInterpolation, int w, int h) {

        // A full-scale sample of 32768 moves the point h/4 away from the centre line, here
        // downward for positive values.
        mfSlope = (float) h / 4f / 32768f;

        float centerLine = h / 2f;

        int origBuffPos = 0; //starting position in the buffer

        // length is treated as a byte count here, because the index computed from it goes straight
        // into getShort.
        linearScale = (float) length / w; //so many buffer entries per pixel

        //calculate first point
        lastX = 0;
        lastY = mfSlope * buff.getShort(origBuffPos) + centerLine;

        // The first segment runs from x = 0 to x = 2, and later points step by pixelInterpolation.
        for (int x = 2; x < w && x <= w; x += pixelInterpolation) {
            // With linearScale 1.75, x = 4 gives 7, which the next step rounds up to 8 so every
            // read starts on a 16-bit sample boundary.
            int bufferIndex = (int) Math.floor(x * linearScale + origBuffPos);

            //make sure index is a multiple of 2
            bufferIndex += bufferIndex & 1;

            float amplifyBy = 1.0f;
            // An amplifyBy of 1 leaves the sample at its slope-scaled height.
            float yPos = mfSlope * amplifyBy * buff.getShort(bufferIndex) + centerLine;

            c.drawLine(lastX, lastY, x, yPos, paint);

            lastX = x;
            lastY = yPos;
        }
    }
}
