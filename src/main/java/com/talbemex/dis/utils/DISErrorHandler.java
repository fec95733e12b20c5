/*
 * Routes error reports either to a registered listener or, when no listener is set, to a logged
 * message dialog. One process-wide instance is made by create and fetched by get. get returns null
 * until create has run, and each create replaces the previous instance and drops its listener. The
 * resource-id overloads turn ids into strings through the stored context and then fall through to
 * the string overload.
 */
package com.talbemex.dis.utils;

import android.content.Context;
import android.util.Log;

import com.talbemex.dis.DMSDetectorView;
import com.talbemex.dis.interfaces.DISErrorListener;

public class DISErrorHandler
{
    private static final String TAG = "DISErrorHandler";
    /**
     * Written only by create, so every call to get before create returns null.
     */
    private static DISErrorHandler mThis = null;
    private DISErrorListener mErrorListener = null;
    private DISErrorMsgDialog mErrorMsgDialog = null;
    private Context mContext = null;

    private DISErrorHandler(Context context)
    {
        mContext = context;
    }

    public static void create(Context context)
    {
        mThis = new DISErrorHandler(context);
    }

    public static DISErrorHandler get()
    {
        return mThis;
    }

    /**
     * True only once a listener is set. Without a listener the handler still works, but errors go
     * to a dialog instead.
     */
    public boolean isInitialized()
    {
        return (mThis != null && mErrorListener != null);
    }

    public void setErrorListener(DISErrorListener errorListener)
    {
        mErrorListener = errorListener;
    }

    /**
     * The title is used only on the dialog path; a listener receives just the code and the
     * message.
     */
    public void raiseError(DMSDetectorView.DISError errorCode, String title, String errorString)
    {
        if (mErrorListener != null)
        {
            sendError(errorCode, errorString);
        }
        else
        {
            showMsg(title, errorString);
        }
    }

    public void raiseError(DMSDetectorView.DISError errorCode, int title, int errorString)
    {

        // An id that does not exist in the context's resources makes getString throw here, before
        // any routing happens.
        String t = mContext.getResources().getString(title);
        String s = mContext.getResources().getString(errorString);
        this.raiseError(errorCode, t, s);
    }

    public void raiseError(DMSDetectorView.DISError errorCode, int title, String errorString)
    {
        String t = mContext.getResources().getString(title);
        this.raiseError(errorCode, t, errorString);
    }

    private void sendError(DMSDetectorView.DISError errorCode, String errorString)
    {
        mErrorListener.onError(errorCode, errorString);
    }

    /**
     * Does nothing when the title or the message is null or empty. A dialog is built only when
     * none exists or the last one reports it was dismissed. A second error while one is showing is
     * therefore only logged.
     */
    public void showMsg(String title, String msg)
    {
        try
        {
            if ((title != null && !title.isEmpty()) && (msg != null && !msg.isEmpty()))
            {
                Log.d(title, msg);
                if (mErrorMsgDialog == null || mErrorMsgDialog.Dismissed())
                {
                    mErrorMsgDialog = new DISErrorMsgDialog(mContext, title, msg, false);
                }
            }
        }
        catch (Exception ex)
        {
            // Any failure in logging or building the dialog is logged and swallowed, so raiseError
            // never throws from here.
            Log.i(TAG, "DIS.ShowMsg", ex);
        }
    }

}
