/*
 * Moves reader results, errors and status-listener callbacks from any calling thread onto a
 * Handler bound to the main looper, so those callbacks run on the main thread. Each notify method
 * wraps its payload in a Message tagged with a what code. handleMessage switches on that code to
 * pick the cast of msg.obj and the callback to invoke. The handler holds this object only through
 * a weak reference. It drops a message if this object has been collected, or if no base reader is
 * set when the message is handled.
 */
package com.talbemex.dms.internal;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.talbemex.dms.readers.BaseCaptureReader;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.DataDictionary;
import com.talbemex.dms.readers.ReadResult;
import com.talbemex.dms.readers.StatusListenerInterface;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * ReaderNotify delivers reader results, errors and status notifications on the main thread.
 */
public class ReaderNotify {
    /**
     * Starts true and is only read or written by the two accessors below; the handler does not
     * check it.
     */
    private boolean                                                    readerEnabled = true;
    private ReaderNotifyHandler mNotifyHandler;
    private BaseCaptureReader mBaseReader;
    /**
     * Optional. It is told after every listener notification that reaches the handler, even when
     * that notification's status listener is null.
     */
    private NotificationCompleteListener mCompleteListener;

    /**
     * These what codes choose how handleMessage casts msg.obj, so each payload type needs its own
     * distinct value.
     */
    private static final int MSG_NOTIFY_READ = 1;
    private static final int MSG_NOTIFY_ERROR = 2;
    private static final int MSG_NOTIFY_LISTENER = 3;

    public ReaderNotify()
    {
        // mBaseReader stays null here, so messages handled before setBaseReader is called are
        // dropped.
        mNotifyHandler = new ReaderNotifyHandler(this);
    }

    public ReaderNotify(BaseCaptureReader baseReader)
    {
        mNotifyHandler = new ReaderNotifyHandler(this);
        mBaseReader = baseReader;
    }

    public void setNotificationCompleteListener(NotificationCompleteListener listener)
    {
        mCompleteListener = listener;
    }


    /** Enables or disables the reader
     */
    protected void readerEnable(boolean value) {
        readerEnabled = value;
    }


    /**Returns flag indicating if the reader is enabled or not.
     * @return True if the reader is enabled.
     */
    protected boolean isReaderEnabled() {
        return readerEnabled;
    }

    public void setBaseReader(BaseCaptureReader baseReader)
    {
        mBaseReader = baseReader;
    }

    public void notifyOfReadResults(List<ReadResult> content)
    {
        // sendToTarget only queues the message on the main looper and returns at once. The list
        // object itself is queued, not a copy.
        Message msg = mNotifyHandler.obtainMessage(MSG_NOTIFY_READ,content);
        msg.sendToTarget();
    }

    public void notifyOfError(BaseReader.ReaderError error)
    {
        Message msg = mNotifyHandler.obtainMessage(MSG_NOTIFY_ERROR,error);
        msg.sendToTarget();
    }

    public void notifyListener (StatusListenerInterface listener, DataDictionary metadata, boolean isImage)
    {
        // A Message carries one object, so the listener, metadata and image flag are bundled
        // together.
        ListenerData listenerData = new ListenerData(listener,metadata,isImage);
        Message msg = mNotifyHandler.obtainMessage(MSG_NOTIFY_LISTENER,listenerData);
        msg.sendToTarget();
    }

    //<NotifyHandler> ==================================================================
    private static class ReaderNotifyHandler extends Handler {

        private static final String TAG = "ReaderNotifyHandler";
        private final WeakReference<ReaderNotify> mState;

        ReaderNotifyHandler(ReaderNotify wrapper) {
            // Binding to the main looper makes handleMessage run on the main thread whichever
            // thread posted the message.
            super(Looper.getMainLooper());
            // Weak, so queued messages don't keep the ReaderNotify reachable.
            mState = new WeakReference<ReaderNotify>(wrapper);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void handleMessage(Message msg) {
            ReaderNotify state = mState.get();
            if (state == null)
                return;
            // Checked when the message is handled, not when it is posted. A base reader set in
            // between still receives the message.
            if (state.mBaseReader == null)
                return;
            // msg.obj is dependent on the type of msg.what for execution.
            switch (msg.what) {
                case MSG_NOTIFY_READ:
                    List<ReadResult> readResults = null;
                    try {
                        // The generic type is not checked at runtime, so the cast succeeds for any
                        // List. If it throws, readResults stays null and onRead receives null.
                        readResults = (List<ReadResult>)msg.obj;
                    }
                    catch (Exception error) { error.printStackTrace(); }
                    state.mBaseReader.onRead(readResults);
                    break;
                case MSG_NOTIFY_ERROR:
                    BaseReader.ReaderError readerError = (BaseReader.ReaderError) msg.obj;
                    state.mBaseReader.onError(readerError);
                    break;
                case MSG_NOTIFY_LISTENER:
                    ListenerData listenerData = null;
                    try {
                        listenerData = (ListenerData) msg.obj;
                    } catch (Exception error) {
                        error.printStackTrace();
                    }

                    // If the cast above failed, listenerData is null and this line throws.
                    if (listenerData.mListener != null)
                    {
                        if (listenerData.mIsImage)
                        {
                            listenerData.mListener.onImageOperationComplete(listenerData.mMetadata);
                        }
                        else
                        {
                            listenerData.mListener.onAudioOperationComplete(listenerData.mMetadata);
                        }
                    }

                    // Runs whether or not a status listener was present, and receives the same
                    // metadata.
                    if (state.mCompleteListener != null)
                    {
                        state.mCompleteListener.onStatusNotifyComplete(listenerData.mMetadata);
                    }
                    break;
                default:
                    Log.d(TAG, "unknown msg received");
                    super.dispatchMessage(msg);
                    break;
            }
        }
    }


    //<ListenerData> ==================================================================
    private class ListenerData {
        StatusListenerInterface mListener;
        public DataDictionary mMetadata;
        /**
         * True routes the metadata to onImageOperationComplete, false to onAudioOperationComplete.
         */
        boolean mIsImage;

        ListenerData (StatusListenerInterface listener, DataDictionary metadata, boolean isImage)
        {
            mListener = listener;
            mMetadata = metadata;
            mIsImage = isImage;
        }
    }

}
