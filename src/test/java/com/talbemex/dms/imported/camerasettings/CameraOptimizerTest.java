/*
 * Robolectric tests of CameraOptimizer's camera knowledge base. One test loads the JSON stub
 * through ReaderOptions and ManagerOptions, then checks which rule matches the Robolectric device
 * and what that rule recommends for Camera1 and Camera2. The other test checks that a null,
 * unparsable or non-matching knowledge base falls back to the default resolution and leaves the
 * Camera1 parameters unchanged.
 */
package com.talbemex.dms.imported.camerasettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.hardware.Camera;

import com.talbemex.dms.imported.utils.ManagerOptions;
import com.talbemex.dms.internal.ReaderOptionsInternal;
import com.talbemex.dms.readers.ReaderOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CameraOptimizerTest {
    /**
     * A relative path, resolved against the working directory of the test run.
     */
    static final File KB = new File("stubs/data/CameraSettingsKB_Android.json");

    @Test
    public void localKbGivesTheFirstRuleMatchingDeviceSdkAndOs() {
        ReaderOptions options = new ReaderOptions();
        options.setValue(ReaderOptionsInternal.CameraKbJson, KBDownload.readKB(KB));
        ManagerOptions managerOptions = new ManagerOptions();
        managerOptions.parseOptions(options);
        // Passing the JSON text in the options makes the knowledge base count as local.
        assertTrue(managerOptions.isCameraKbLocal());
        CameraOptimizer optimizer = new CameraOptimizer();
        optimizer.loadKb(managerOptions.getCameraKbJson());

        assertTrue(optimizer.isCameraKbLoaded());
        assertEquals("1.4", optimizer.getCameraKB().getKBVersion());
        assertEquals("robolectric", optimizer.getCameraKB().getKBRuleName());
        // 300x200 comes from the matched rule.
        assertEquals(new Point(300, 200), optimizer.getRecommendedResolution());
        assertEquals("sensitivityThreshold=50;imageFormat=raw",
                optimizer.getBestCamera2Parameters("preview-size=640x480;preview-size-values=320x240,640x480"));
        // ShadowCamera offers 320x240 and 640x480 and starts at 640x480
        Camera.Parameters params = optimizer.getBestCameraParameters(Camera.open().getParameters());
        assertEquals(320, params.getPreviewSize().width);
        assertEquals("50", params.get("sensitivityThreshold"));
    }

    @Test
    public void noKbBadKbOrNoMatchingRuleFallBackWithoutNull() {
        CameraOptimizer optimizer = new CameraOptimizer();
        Camera camera = Camera.open();
        // Valid JSON whose only rule requires a brand the Robolectric device does not have.
        String noMatch = "{\"kbVersion\":\"2\",\"rules\":[{\"ruleName\":\"x\",\"brand\":{\"matches\":[\"acme\"]}}]}";
        for (String kb : new String[] {null, "not json", noMatch}) {
            optimizer.loadKb(kb);
            // == compares references, so only the noMatch entry, the one string that parses, is
            // expected to count as loaded.
            assertEquals(kb == noMatch, optimizer.isCameraKbLoaded());
            assertNull(optimizer.getCameraKB().getKBRuleName());
            // 1280x720 is the fallback when no rule applies.
            assertEquals(new Point(1280, 720), optimizer.getRecommendedResolution());
            assertNull(optimizer.getBestCamera2Parameters(""));
            // The parameters come back untouched, with ShadowCamera's starting width of 640.
            assertEquals(640, optimizer.getBestCameraParameters(camera.getParameters()).getPreviewSize().width);
        }
        // noMatch was the last knowledge base loaded, so its version and rule list remain.
        assertEquals("2", optimizer.getCameraKB().getKBVersion());
        assertFalse(optimizer.getCameraKB().getRules().isEmpty());
    }
}
