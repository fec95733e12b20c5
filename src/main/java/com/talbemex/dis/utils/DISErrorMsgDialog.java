package com.talbemex.dis.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * A dialog with a title, a message and an OK button, shown on the UI thread as soon as it is
 * built, whatever thread builds it. Dismissed() tells when it has gone.
 */
public class DISErrorMsgDialog
{
    private static final String TAG = "DISErrorMsgDialog";
    /**
     * Written on the main thread and read through Dismissed() from any thread, hence volatile.
     */
    private volatile boolean mDismissed = false;

    public DISErrorMsgDialog(final Context context, final String title, final String msg, final boolean cancelable)
    {
        // Posting makes the constructor return before the dialog exists, so Dismissed() stays
        // false until it has been shown and closed.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                // A finishing activity can't show a window; this counts as dismissed so a caller
                // polling Dismissed() doesn't wait forever.
                if (context instanceof Activity && ((Activity) context).isFinishing())
                {
                    mDismissed = true;
                    return;
                }
                try
                {
                    AlertDialog dialog = new AlertDialog.Builder(context)
                            .setTitle(title)
                            .setMessage(msg)
                            .setCancelable(cancelable)
                            .setPositiveButton(android.R.string.ok, null)
                            .create();
                    // The listener is set before show() so no dismissal is missed.
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                    {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface)
                        {
                            mDismissed = true;
                        }
                    });
                    dialog.show();
                }
                catch (Exception ex)
                {
                    // A context that can't show a window (not an Activity, or one being destroyed)
                    mDismissed = true;
                    Log.i(TAG, "DIS.ShowDialog", ex);
                }
            }
        });
    }

    public boolean Dismissed()
    {
        return mDismissed;
    }
}
