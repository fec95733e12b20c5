/*
 * Checks the camera-settings KB download from start to finish. KBScheduler.start makes the shared
 * KBDownload singleton fetch from the address that SdkInitProvider's context resources return. The
 * result is written to the file KBDownload.getKBFile names, and ManagerOptions then hands that
 * JSON to CameraOptimizer. Order matters here: the provider must be set up before the first start,
 * and useKbAddress must run before the KB file is resolved and the scheduler restarted. A KBServer
 * serves a temporary file that exists only after the copy step, so the first fetch fails and the
 * retry succeeds.
 */
package com.talbemex.dms.imported.camerasettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import com.talbemex.dis.utils.KBUtils;
import com.talbemex.dms.R;
import com.talbemex.dms.imported.utils.ManagerOptions;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.stubs.KBServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class KBDownloadTest {
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    /** Installs SdkInitProvider with a context whose resources give url as the KB address, as an app would. */
    private static void useKbAddress(String url) {
        Context app = RuntimeEnvironment.getApplication();
        Resources base = app.getResources();
        // Only getString is overridden, and only for the KB url id; every other id falls through
        // to the real resources.
        Resources res = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.camera_settings_kb_url ? url : super.getString(id);
            }
        };
        // The wrapper returns itself as the application context, so later lookups through
        // SdkInitProvider's app context see the overridden resources rather than the real
        // application's.
        new SdkInitProvider().attachInfo(new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public Resources getResources() {
                return res;
            }
        }, null);
    }

    /**
     * Polls every 10 ms, up to 1000 times (about 10 s), then asserts the download is no longer
     * pending, so a timeout fails the test instead of letting it go on.
     */
    private static void awaitDownload(KBDownload downloader) throws InterruptedException {
        for (int i = 0; i < 1000 && downloader.isPendingDownload(); i++) Thread.sleep(10);
        assertFalse(downloader.isPendingDownload());
    }

    @Test
    public void schedulerFetchesTheKbIntoTheWatchedFileAndRetriesAfterAFailure() throws Exception {
        KBDownload downloader = KBDownload.getInstance();
        KBScheduler scheduler = new KBScheduler();
        // The provider is set up before the first start, so the scheduler already has a context
        // when it reads the address.
        Robolectric.setupContentProvider(SdkInitProvider.class);
        scheduler.start(); // the library's address is empty: nothing is fetched
        assertFalse(downloader.isPendingDownload());

        // The server serves this path, but the file is created only by the copy below, so the
        // first fetch finds no KB.
        File served = mTemp.newFolder().toPath().resolve("CameraSettingsKB_Android.json").toFile();
        KBServer server = new KBServer(served);
        try {
            useKbAddress(server.getUrl());
            // Resolved after useKbAddress, through the context that useKbAddress installed.
            File kbFile = KBDownload.getKBFile(SdkInitProvider.getAppContext());
            scheduler.start(); // the server has no KB yet
            awaitDownload(downloader);
            assertFalse(downloader.isLastDownloadSuccesful());
            assertFalse(kbFile.exists());

            Files.copy(CameraOptimizerTest.KB.toPath(), served.toPath());
            // The pending check runs inside the block, so it sees the download before the server
            // can complete it.
            synchronized (server) { // holds the answer back
                scheduler.reset(); // as Manager does after a failure
                assertTrue(downloader.isPendingDownload());
            }
            awaitDownload(downloader);
            assertTrue(downloader.isLastDownloadSuccesful());
            // The version read from the downloaded file matches the copied KB, which shows the
            // retry wrote the watched file.
            assertEquals("1.4", KBUtils.getKBVersion(kbFile.getAbsolutePath()));

            ManagerOptions options = new ManagerOptions();
            assertFalse(options.isCameraKbLocal());
            CameraOptimizer optimizer = new CameraOptimizer();
            optimizer.loadKb(options.getCameraKbJson());
            assertEquals("robolectric", optimizer.getCameraKB().getKBRuleName());
        } finally {
            // Stops the server even when an assertion failed.
            server.stop();
        }
    }
}
