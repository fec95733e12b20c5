/*
 * Drives MainActivity end to end through AppHost. Each test launches the activity, feeds it a
 * picture or a WAV file, runs it until a URL has been opened, and checks what was opened. The
 * first two tests also check what the history holds after a later launch. The host built in setUp
 * serves every launch within a test and is stopped in tearDown, so history written before finish
 * is read back by the second launch.
 */
package com.quavedor.securedoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;

import com.quavedor.securedoc.Utils.ListenIcon;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The app started as its host starts it, with the stand-in resolver, camera and microphone. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The only URL the app may open for AppHost.SAMPLE_IMAGE; the first test compares both the
     * opened list and the kept history against it.
     */
    private static final String SHOP = "https://shop.example/036000291452";

    private AppHost mHost;

    @Before
    public void setUp() throws Exception {
        mHost = new AppHost();
    }

    @After
    public void tearDown() {
        mHost.stop();
    }

    @Test
    public void barcodeInThePictureIsResolvedOpenedAndKeptAcrossStarts() throws Exception {
        mHost.launch();
        mHost.showPicture(AppHost.SAMPLE_IMAGE, mHost::hasOpened);
        assertEquals(List.of(SHOP), mHost.opened());
        mHost.finish();

        mHost.launch();
        assertEquals(List.of(SHOP), AppHost.history());
        mHost.finish();
        // Neither start may ask for GPS updates: the shadow's request list for that provider must
        // still be empty after both launches.
        LocationManager location = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        assertTrue(shadowOf(location).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void payloadInTheWavIsResolvedOpenedAndKept() throws Exception {
        mHost.launch();
        mHost.playAudio(AppHost.SAMPLE_AUDIO);
        mHost.runUntil(mHost::hasOpened);
        List<String> opened = mHost.opened();
        assertEquals(1, opened.size());
        assertEquals(opened, AppHost.history());
        mHost.finish();
    }

    @Test
    public void listenIconStopsAndResumesDetection() throws Exception {
        MainActivity app = mHost.launch();
        ListenIcon icon = (ListenIcon) app.findViewById(R.id.listen_icon);

        icon.performClick();
        // With detection off, the always-false condition never ends the showing early, and still
        // nothing may be opened.
        mHost.showPicture(AppHost.SAMPLE_IMAGE, () -> false);
        assertFalse(mHost.hasOpened());

        icon.performClick();
        mHost.showPicture(AppHost.SAMPLE_IMAGE, mHost::hasOpened);
        assertTrue(mHost.hasOpened());
        mHost.finish();
    }
}
