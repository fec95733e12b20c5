package com.quavedor.securedoc;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.quavedor.securedoc.Utils.ListenIcon;
import com.quavedor.securedoc.Utils.Persistent;
import com.quavedor.securedoc.Utils.SpinnerView;
import com.talbemex.dis.DMSDetectorView;
import com.talbemex.dis.interfaces.DISErrorListener;
import com.talbemex.dis.interfaces.DISListener;
import com.talbemex.dms.payload.Payload;

/**
 * The app's start: asks for its permissions, lays out the detector, resolves what it detects,
 * keeps each resolved content in the history and opens it.
 */
public class MainActivity extends Activity implements DISListener, DISErrorListener {
    private static final String TAG = "MainActivity";

    /** Launch intent extra: the resolver address to use instead of the default one. */
    public static final String EXTRA_RESOLVER_URL = "resolverURL";

    /**
     * All three are asked for at once, but only the camera decides whether the detector is set up;
     * audio and location may be refused.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION};

    private DMSDetectorView mDetector;
    private SpinnerView mSpinner;
    private Persistent mPersistent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPersistent = new Persistent(getSharedPreferences("securedoc", MODE_PRIVATE), this);

        // The detector needs the camera when it is laid out, so it waits for the permission.
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
            setupDetector();
        else
            requestPermissions(PERMISSIONS, 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The null check keeps the layout from being set up twice if this result comes more than
        // once. The detector may not have existed when onResume last ran, so it is started here
        // too.
        if (mDetector == null && checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            setupDetector();
            mDetector.start();
        }
    }

    private void setupDetector() {
        setContentView(R.layout.activity_main);
        mDetector = (DMSDetectorView) findViewById(R.id.detector_view);
        mSpinner = (SpinnerView) findViewById(R.id.spinner_view);

        // Only when the launch intent carries the extra; otherwise the detector keeps its default
        // resolver.
        String resolverURL = getIntent().getStringExtra(EXTRA_RESOLVER_URL);
        if (resolverURL != null)
            mDetector.setResolverURL(resolverURL);
        mDetector.initialize(TalbemexCredentials.DMRESOLVER_USERNAME, TalbemexCredentials.DMRESOLVER_PASSWORD,
                this, this, DMSDetectorView.All_Symbologies, null);

        ListenIcon listenIcon = (ListenIcon) findViewById(R.id.listen_icon);
        // The icon starts from the detector's own state so the two agree before the first click.
        listenIcon.setState(mDetector.getDetectionEnabled());
        listenIcon.setIconClickListener(new ListenIcon.IconClickListener() {
            @Override
            public void onIconClick(boolean iconState) {
                mDetector.setDetectionEnabled(iconState);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mDetector != null)
            mDetector.start();
    }

    @Override
    protected void onPause() {
        if (mDetector != null)
            mDetector.stop();
        // History is written on every pause, not only at destroy, so a killed process still keeps
        // it.
        mPersistent.store();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mDetector != null)
            mDetector.uninitialize();
        // Location updates are stopped even when the camera was refused and no detector exists.
        mPersistent.stopLocationUpdates();
        super.onDestroy();
    }

    @Override
    public boolean OnTalbemexDetected(Payload payload) {
        // The spinner runs until OnMediaIdentified or onError stops it; returning true asks for
        // the payload to be resolved.
        mSpinner.start();
        return true;
    }

    @Override
    public void OnMediaIdentified(MediaType type, String payload, String title, String subTitle, String content) {
        mSpinner.stop();
        mPersistent.setUrlToView(content);
        // The content is stored in the history before it is opened, so it is kept even when no app
        // opens it.
        mPersistent.addHistoryObject(content);
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(content)));
        } catch (ActivityNotFoundException e) {
            // No app handles this URI; it is only logged and the user stays here.
            Log.i(TAG, "Nothing opens " + content, e);
        }
    }

    @Override
    public void onError(DMSDetectorView.DISError errorCode, String errorString) {
        // May come on a camera thread; the spinner and the dialog post to the UI thread.
        mSpinner.stop();
        DMSDetectorView.showError(errorCode.name(), errorString);
    }
}
