package com.talbemex.dms.resolver;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.talbemex.dms.internal.resolver.TalbemexResolver;
import com.talbemex.dms.internal.resolver.OnResolvedListener;
import com.talbemex.dms.internal.resolver.ResolverNotify;
import com.talbemex.dms.payload.Payload;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Talbemex resolver.
 */
public abstract class Resolver {

    /**
     * Default resolve credential strings.
     */
    static final String DEFAULT_USERNAME  = "your-user-string";
    /**
     * These strings are compared against the constructor credentials to detect that no real
     * credentials were configured.
     */
    static final String DEFAULT_PASSWORD  = "your-user-password";

    /**
     * List of resolve errors.
     */
    public enum ResolveError {
        None,
        Error_Not_Started,
        Error_Default_Credentials,
        Error_Invalid_Credentials,
        Error_Network,
        Error_Invalid_Response,
        Error_Service_Not_Available,
        Error_Unsupported_Resolver,
    }

    /**
     * Interface definition for a callback to by invoked when payload received and resolved.
     */
    public interface ResolveListener {

        /**
         * Called when resolver receiving and resolving payload.
         *
         * @param resolvedContent - resolved payload data
         */
        void onPayloadResolved(ResolvedContent resolvedContent);

        /**
         * Called when resolver received error
         *
         * @param payload - payload
         * @param error - error
         */
        void onError(Payload payload, ResolveError error);
    }

    private static final String TAG = "Resolver";

    private TalbemexResolver        mTalbemexResolver;
    private ResolverNotify          mNotify;
    /**
     * Copy-on-write lets listeners be added or removed while a notification is iterating over the
     * list.
     */
    private CopyOnWriteArrayList<ResolveListener> mListeners = new CopyOnWriteArrayList<>();

    /**
     * Guards against starting the underlying resolver twice; cleared only by release.
     */
    private boolean           mResolverStarted;

    private boolean mUseLabs;
    private String mUsername;
    private String mPassword;
    private String mResolverURL;
    private OnResolvedListener mResolveListener = new OnResolvedListener() {
        @Override
        public void onResolvedWithPayoff(ResolvedContent payoff) {
            // Only payoff results reach listeners; unknown results are dropped silently.
            dispatchOnPayloadResolved(payoff);
        }

        @Override
        public void onResolvedUnknown(ResolvedContent payoff) {

        }

        @Override
        public void onError(Payload payload, ResolveError error) {

            // Invalid credentials while the default credential strings are in use
            // are reported as a default credentials error.
            if (error == ResolveError.Error_Invalid_Credentials && isDefaultCredentials()) {
                // Turns a plain credentials failure into the more specific default credentials
                // error when the placeholder strings are still set.
                error = Resolver.ResolveError.Error_Default_Credentials;
            }
            dispatchOnError(payload, error);
        }
    };

    /**
     * Construct new resolver.
     *
     * @param username - Talbemex resolver user-string.
     * @param password - Talbemex resolver user-string password.
     * @param useLabs - Boolean to determine if the resolver should connect to production or
     *                  staging (labs) server.
     * @param url - Resolver connection URL, when present the labs server is not used
     */
    public Resolver(@NonNull String username, @NonNull String password, boolean useLabs, @Nullable String url) {
        mUsername = username;
        mPassword = password;
        mUseLabs = useLabs;
        mResolverURL = url;

        /**
         * When an explicit URL is used, the resolver is never in the labs server
         */
        if (mResolverURL != null && !mResolverURL.isEmpty()) {
            // An explicit non-empty URL overrides the labs flag; a null or empty URL keeps the
            // caller's choice.
            mUseLabs = false;
        }
        mResolverStarted = false;
        ResolverNotify.ProvideListenerInterface provider = new ResolverNotify.ProvideListenerInterface() {
            @Override
            public List<ResolveListener> getListeners() {
                // Returns the live list, so the notifier sees later additions and removals.
                return mListeners;
            }
        };
        // The internal resolver gets the adjusted labs flag, not the raw constructor argument.
        mTalbemexResolver = new TalbemexResolver(username, password, mUseLabs, url);
        // Installed here so results are delivered even before start is called.
        mTalbemexResolver.setOnResolvedListener(mResolveListener);
        mNotify = new ResolverNotify(this, provider);

    }



    /**
     * Add resolve listener.
     *
     * @param listener
     */
    public void addListener(ResolveListener listener) {
        mListeners.add(listener);
    }

    /**
     * Remove resolve listener.
     *
     * @param listener
     */
    public void removeListener(ResolveListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Start or re-start the resolver service.
     * If the service has not been started then a start will be performed,
     * otherwise the service listener is reinstalled.
     */
    public void start() {
        // Failures are logged and swallowed, so callers get no exception from start.
        try {
            if (!mResolverStarted) {
                // Set before the call, so a failed start still counts as started and the next call
                // only reinstalls the listener.
                mResolverStarted = true;
                mTalbemexResolver.start();
            } else {
                Log.d(TAG, "RES: Listener set");
                // Restores the listener removed by stop without restarting the service.
                mTalbemexResolver.setOnResolvedListener(mResolveListener);
            }
        } catch (Exception e) {
            Log.e(TAG, "Resolver.start", e);
        }
    }

    /**
     * Stop the resolver service listener.
     * The service will remain running, although without a listener.
     */
    public void stop() {
        try {
            if (mTalbemexResolver != null) {
                Log.d(TAG, "RES: Listener removed");
                // Only the listener is detached; the started flag stays set so a later start
                // reattaches instead of restarting.
                mTalbemexResolver.removeOnResolvedListener(mResolveListener);
            }
        } catch (Exception e) {
            Log.e(TAG, "Resolver.stop", e);
        }
    }

    /**
     * Stop the service and release all resources. The resolver listener is removed and the service will stop.
     */
    public void release() {
        // Does nothing unless started, so repeated calls are harmless; after release, start
        // performs a full start again.
        if (mResolverStarted) {
            mResolverStarted = false;
            if (mTalbemexResolver != null) {
                Log.d(TAG, "RES: Listener removed");
                mTalbemexResolver.removeOnResolvedListener(mResolveListener);
                mTalbemexResolver.stop();
            }
        }
    }

    public boolean isResolverStarted() {
        // A started resolver with its listener removed by stop reports as not started.
        return mResolverStarted && mTalbemexResolver.hasResolvedListener();
    }

    /**
     * Handle resolve data- start resolve asynchronous resolver.
     *
     * @param payload - payload to resolve
     */
    public void resolve(@NonNull Payload payload) {
        mTalbemexResolver.resolve(payload);
    }

    /**
     * Send click action data- asynchronously push action to resolver.
     *
     * @param actionToken - action token representing the action to perform.
     */
    @Deprecated
    public void reportAction(@NonNull String actionToken) {
        mTalbemexResolver.reportAction(actionToken);
    }

    /**
     * Default credentials detection.
     * Detects if the default credential strings are in use.
     *
     * @return true if the default user and password are set otherwise false.
     */
    protected boolean isDefaultCredentials() {
        // Both strings must match; a real username with the placeholder password is not treated as
        // default.
        return (mUsername.compareTo(DEFAULT_USERNAME) == 0 && mPassword.compareTo(DEFAULT_PASSWORD) == 0);
    }

    /**
     * Called when resolver receiving and resolving payload.
     *
     * @param data - resolved payload data
     */
    protected void dispatchOnPayloadResolved(ResolvedContent data) {
        mNotify.onPayloadResolved(data);
    }

    /**
     * Called when resolver received error
     *
     * @param payload - payload
     * @param error - error
     */
    protected void dispatchOnError(Payload payload, ResolveError error) {
        mNotify.onError(payload, error);
    }

    /**
     * Interface definition for a callback to by invoked when payload received and resolved.
     *
     * @param data - resolved payload data
     */
    public abstract void onPayloadResolved(final ResolvedContent data);

    /**
     * Interface definition for a callback to by invoked when payload error received
     *
     * @param payload - payload
     * @param error - error
     */
    public abstract void onError(final Payload payload, final ResolveError error);
}
