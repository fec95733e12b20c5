package com.talbemex.dms.imported.camerasettings;

/**
 * Runs KB downloads on a thread of their own: one when started, and another on each reset (the
 * retry after a failed download) unless one is pending or no KB address is set.
 */
public class KBScheduler {

    public void start() {
        reset();
    }

    public void reset() {
        final KBDownload downloader = KBDownload.getInstance();
        // begin() runs on the caller's thread so that the check and the mark happen together; only
        // the fetch runs on the new thread.
        if (downloader.begin()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    downloader.download();
                }
            }, "KBScheduler").start();
        }
    }
}
