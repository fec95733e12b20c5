/*
 * Moves resolve results and errors onto the Android main thread. onPayloadResolved and onError may
 * be called from any thread; each wraps its data in a Message for a Handler bound to the main
 * Looper. On the main thread the handler first calls the owning Resolver, then each listener
 * returned by the ProvideListenerInterface at that moment. Exceptions from individual listeners
 * are swallowed so the remaining listeners still run. The handler holds only a weak reference to
 * this object, so messages handled after it has been collected are dropped.
 */
package com.talbemex.dms.internal.resolver;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.resolver.ResolvedContent;
import com.talbemex.dms.resolver.Resolver;

import java.lang.ref.WeakReference;
import java.util.List;

public class ResolverNotify {

    /**
     * Queried each time a message is handled, so delivery goes to the listeners present at
     * handling time, not at posting time.
     */
    public interface ProvideListenerInterface {
        List<Resolver.ResolveListener> getListeners();
    }

    private static final int MSG_NOTIFY_RESOLVE = 1;
    private static final int MSG_NOTIFY_ERROR = 2;

    private ResolveNotifyHandler mNotifyHandler = new ResolveNotifyHandler(this);

    /**
     * Read on the main thread as each message is handled, so setResolver also redirects messages
     * that were posted but not yet handled.
     */
    private Resolver mResolver;
    private ProvideListenerInterface mListenerQuery;



    public ResolverNotify(Resolver resolver, ProvideListenerInterface listenerQuery) {
        mResolver = resolver;
        mListenerQuery = listenerQuery;
    }

    public void setResolver(Resolver resolver) {
        mResolver = resolver;
    }


    public void onPayloadResolved(ResolvedContent data) {
        Message msg = mNotifyHandler.obtainMessage(MSG_NOTIFY_RESOLVE, data);
        msg.sendToTarget();
    }

    public void onError(Payload payload, Resolver.ResolveError error) {
        // Payload and error are bundled together because a Message carries a single obj.
        ErrorData data = new ErrorData(payload, error);
        Message msg = mNotifyHandler.obtainMessage(MSG_NOTIFY_ERROR, data);
        msg.sendToTarget();
    }

    private class ErrorData {
        Payload mPayload;
        Resolver.ResolveError mErrorCode;

        ErrorData(Payload payload, Resolver.ResolveError errorCode) {
            mPayload = payload;
            mErrorCode = errorCode;
        }
    }

    /**
     * Receives handler calls on main (UI) thread.
     */
    private static class ResolveNotifyHandler extends android.os.Handler {

        private static final String TAG = "ResolveNotifyHandler";
        /**
         * The weak reference keeps pending messages from holding the ResolverNotify alive.
         */
        private final WeakReference<ResolverNotify> mState;

        ResolveNotifyHandler(ResolverNotify wrapper) {
            super(Looper.getMainLooper());
            mState = new WeakReference<ResolverNotify>(wrapper);
        }

        @Override
        public void handleMessage(Message msg) {
            ResolverNotify state = mState.get();
            if (state == null) {
                return;
            }
            switch (msg.what) {
                case MSG_NOTIFY_RESOLVE: {
                    ResolvedContent data = null;
                    try {
                        // If obj has the wrong type, data stays null and null is still passed on
                        // to the resolver and the listeners.
                        data = (ResolvedContent) msg.obj;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    state.mResolver.onPayloadResolved(data);
                    if (state.mListenerQuery != null) {
                        List<Resolver.ResolveListener> listeners = state.mListenerQuery.getListeners();
                        if (listeners != null) {
                            for (Resolver.ResolveListener listener : listeners) {
                                try {
                                    // A failing listener is ignored so the listeners after it
                                    // still receive the result.
                                    listener.onPayloadResolved(data);
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                    break;
                }

                case MSG_NOTIFY_ERROR: {
                    ErrorData data = null;
                    try {
                        data = (ErrorData) msg.obj;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The resolver is notified before the external listeners, as in the resolve
                    // case.
                    state.mResolver.onError(data.mPayload, data.mErrorCode);

                    if (state.mListenerQuery != null) {
                        List<Resolver.ResolveListener> listeners = state.mListenerQuery.getListeners();
                        if (listeners != null) {
                            for (Resolver.ResolveListener listener : listeners) {
                                try {
                                    listener.onError(data.mPayload, data.mErrorCode);
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                    break;
                }

                default:
                    Log.d(TAG, "unknown msg received");
                    super.dispatchMessage(msg);
            }
        }
    }

}
