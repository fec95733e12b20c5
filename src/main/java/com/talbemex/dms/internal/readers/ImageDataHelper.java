/*
 * Pools direct ByteBuffers so that byte-array frames can be copied into direct memory and passed
 * on as single-plane ImageData without allocating a new buffer per frame. Callers take a buffer
 * with getBuffer, wrap the frame with createByteBufferImageData and return the buffer with
 * releaseBuffer; the pool is a concurrent queue, so different threads can take and return buffers.
 */
package com.talbemex.dms.internal.readers;

import com.talbemex.dms.helpers.camerahelper.ImageData;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ImageDataHelper {
    public class ImageBuffer {
        ImageBuffer(int capacity) {
            mImageData = ByteBuffer.allocateDirect(capacity);
            mPlanesHolder = new ByteBuffer[1];
            mPlanesHolder[0] = mImageData;
        }

        /**
         * Plane arrays pass through unchanged, byte arrays are copied into this buffer as one
         * plane, and any other type yields null. The copy starts at the current position, which
         * getBuffer rewinds to 0; an array longer than the remaining capacity makes put throw
         * BufferOverflowException.
         */
        public ImageData<ByteBuffer[]> createByteBufferImageData(ImageData imageData) {
            ImageData<ByteBuffer[]> result = null;
            if (imageData.mImageData instanceof ByteBuffer[]) {
                result = imageData;
            }
            else if (imageData.mImageData instanceof byte[]) {
                mImageData.put((byte[])imageData.mImageData);
                result = new ImageData<>(mPlanesHolder, imageData);
            }

            return result;
        }


        ByteBuffer mImageData;
        ByteBuffer[] mPlanesHolder;

        public ByteBuffer[] getPlanes() {
            return mPlanesHolder;
        }

        public ByteBuffer getBuffer() {
            return mImageData;
        }
    }

    public void clear() {
        mBuffers.clear();
    }

    /**
     * Polls until it finds a buffer at least the requested size. Smaller buffers polled on the way
     * are discarded, not put back, so the pool shrinks toward larger buffers.
     */
    public ImageBuffer getBuffer(int capacity) {
        ImageBuffer buff = null;
        while (true) {
            buff = mBuffers.poll();

            if (buff == null) {
                break;
            }

            else if (buff.mImageData.capacity() >= capacity) {
                // take it
                break;
            }
        }

        // If we didn't find a buffer big enough for this image, allocate a new one.
        if (buff == null) {
            buff = new ImageBuffer(capacity);
        }

        ((Buffer) buff.mImageData).rewind();

        return buff;
    }

    /**
     * The caller must not use the buffer after returning it, since another getBuffer call may hand
     * it out again.
     */
    public void releaseBuffer(ImageBuffer buff) {
        mBuffers.add(buff);
    }

    private ConcurrentLinkedQueue<ImageBuffer> mBuffers = new ConcurrentLinkedQueue<>();
}
