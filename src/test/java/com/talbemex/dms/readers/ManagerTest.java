/*
 * Checks the Manager singleton. A KB handed to a BaseReader through ReaderOptions gives the KB
 * version, the recommended resolution and the camera parameters. Error descriptions must be
 * distinct, one for each resolver error and one for each reader error, apart from the names the
 * test skips.
 */
package com.talbemex.dms.readers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Point;
import android.hardware.Camera;

import com.talbemex.dms.imported.camerasettings.KBDownload;
import com.talbemex.dms.internal.ReaderOptionsInternal;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.resolver.Resolver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ManagerTest {

    @Before
    public void installProvider() {
        // Each test starts with SdkInitProvider attached.
        Robolectric.setupContentProvider(SdkInitProvider.class);
    }

    @Test
    public void recommendationsComeFromTheKbGivenAsReaderOptions() throws ReaderException {
        // The KB JSON is read from the stubs data file and passed under the CameraKbJson key.
        ReaderOptions options = new ReaderOptions();
        options.setValue(ReaderOptionsInternal.CameraKbJson,
                KBDownload.readKB(new File("stubs/data/CameraSettingsKB_Android.json")));
        // The reader object is discarded; the test relies on its construction alone to hand the KB
        // to Manager.
        new BaseReader(BaseReader.All_Barcode_Readers, options);
        Manager manager = Manager.getInstance();

        assertEquals("1.4", manager.getCameraSettingsKBVersion());
        // Recommendations are asked for camera index 0 under Robolectric's camera.
        assertEquals(new Point(300, 200), manager.getRecommendedResolution(0));
        Camera.Parameters params = manager.getRecommendedCameraParameters(0, Camera.open().getParameters());
        assertEquals(320, params.getPreviewSize().width);
        assertEquals("50", params.get("sensitivityThreshold"));
    }

    @Test
    public void eachErrorCodeHasItsOwnText() {
        Set<String> texts = new HashSet<>();
        for (Resolver.ResolveError code : Resolver.ResolveError.values()) {
            texts.add(Manager.getDescriptionForErrorCode(code));
        }
        // A set drops duplicates, so equal sizes mean no two resolver errors share a text.
        assertEquals(Resolver.ResolveError.values().length, texts.size());
        assertEquals("A network error occurred while resolving.",
                Manager.getDescriptionForErrorCode(Resolver.ResolveError.Error_Network));

        texts.clear();
        int current = 0;
        for (BaseReader.ReaderError code : BaseReader.ReaderError.values()) {
            // Codes whose name contains Image_Recognition, and Error_Network, are skipped. Only
            // the rest must have distinct texts, and current counts them.
            if (!code.name().contains("Image_Recognition") && !code.name().equals("Error_Network")) {
                texts.add(assertNotNullText(Manager.getDescriptionForErrorCode(code)));
                current++;
            }
        }
        assertEquals(current, texts.size());
        assertEquals("Success", Manager.getDescriptionForErrorCode(BaseReader.ReaderError.None));
    }

    /**
     * Returns the text so that the assertion fits inside the set insertion.
     */
    private static String assertNotNullText(String text) {
        assertNotNull(text);
        return text;
    }
}
