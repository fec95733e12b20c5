/*
 * Checks which payload paths ResolveUtils sends to the resolver and which it answers offline
 * through simulateResolver. It also checks how GTIN digits are hex-reformatted in both directions
 * and the direct URLs that Payload.buildFastPathForServer builds. Every case builds a Payload from
 * a literal path string, and the provider is set up before each test.
 */
package com.talbemex.dms.imported.resolver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.resolver.ContentItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** What is resolved offline, and the paths built for the resolver. */
@RunWith(RobolectricTestRunner.class)
public class ResolveUtilsTest {
    /**
     * The same v9 watermark path used in WatermarkPayloadTest, shared by the resolvability and
     * fast-path cases.
     */
    private static final String SGTIN_PATH = "IMG.KE.WOM1.v9.13074257BF7194E4000001A85";

    @Before
    public void installProvider() {
        // Runs before every test, so each one starts with SdkInitProvider attached.
        Robolectric.setupContentProvider(SdkInitProvider.class);
    }

    /**
     * Takes the first content item of the simulated response and casts it to ContentItem; a path
     * that yields no items would fail here with an index error.
     */
    private static ContentItem simulated(String path) {
        return (ContentItem) ResolveUtils.simulateResolver(new Payload(path)).getContentData().getContentItems().get(0);
    }

    @Test
    public void onlyWatermarksAudioAndGtinCodesGoToTheServer() {
        assertTrue(ResolveUtils.isResolvable(new Payload("BAR.UPCA.036000291452")));
        assertTrue(ResolveUtils.isResolvable(new Payload(SGTIN_PATH)));
        assertTrue(ResolveUtils.isResolvable(new Payload("AUD.AFRE.AW1.v3.5C0FFEE")));
        assertFalse(ResolveUtils.isResolvable(new Payload("BAR.QR.https://example.com/")));
        assertFalse(ResolveUtils.isResolvable(new Payload("BAR.CODE39.ABC")));
        assertFalse(ResolveUtils.isResolvable(new Payload("IMG-SL.KE.WOM1.v9.13074257BF7194E4000001A85")));
        // Same prefix as SGTIN_PATH but a different payload, and the test expects it to stay
        // offline.
        assertFalse(ResolveUtils.isResolvable(new Payload("IMG.KE.WOM1.v9.2303130303031323334353637383930")));
    }

    @Test
    public void simulatedResultsOpenTheRightPage() {
        ContentItem code = simulated("BAR.CODE128.a b.c");
        assertEquals("a b.c", code.getTitle());
        // The title is the raw code text, while the content is a shopping search in which the
        // space becomes '+' and the dot is kept, so "a b.c" gives q=a+b.c.
        assertEquals("https://www.google.com/search?q=a+b.c&tbm=shop", code.getContent());
        assertEquals("https://www.google.com/search?q=hello&tbm=shop", simulated("BAR.QR.hello").getContent());
        // A QR code that holds a URL is returned as that URL, not as a search.
        assertEquals("https://example.com/a.b?c=1", simulated("BAR.QR.https://example.com/a.b?c=1").getContent());

        ContentItem label = simulated("IMG-SL.KE.WOM1.v9.13074257BF7194E4000001A85");
        assertEquals("SmartLabel®", label.getTitle());
        // The obscured label gives a relative linkcpm path, with the whole path kept and
        // type=SmartLabel added.
        assertEquals("/api/v2/linkcpm/IMG-SL.KE.WOM1.v9.13074257BF7194E4000001A85?type=SmartLabel", label.getContent());
    }

    @Test
    public void gtinDigitsAreHexEncodedForTheResolverAndBack() {
        // Each digit becomes two hex characters, so "036" (3 digits) gives "303336" (6
        // characters); reformatFromResolve reverses this, and non-GTIN codes such as Code 39 pass
        // through unchanged.
        assertEquals("BAR.UPCA.303336", ResolveUtils.reformatForResolve("BAR.UPCA.036"));
        assertEquals("BAR.UPCA.036000291452", ResolveUtils.reformatFromResolve("BAR.UPCA.303336303030323931343532"));
        assertEquals("BAR.CODE39.AB", ResolveUtils.reformatForResolve("BAR.CODE39.AB"));
    }

    @Test
    public void fastPathForServer() {
        // For a UPC-A code, "BAR" becomes "BAR-SL" and the digits are hex-encoded. The base with a
        // trailing slash here and without one in the next case both give a single slash before
        // "api".
        assertEquals("https://srv.example/api/v2/linkcpm/BAR-SL.UPCA.303336303030323931343532",
                new Payload("BAR.UPCA.036000291452").buildFastPathForServer("https://srv.example/"));
        assertEquals("https://srv.example/api/v2/linkcpm/IMG-SL.KE.WOM1.v9.13074257BF7194E4000001A85",
                new Payload(SGTIN_PATH).buildFastPathForServer("https://srv.example"));
        assertEquals("https://example.com/",
                new Payload("BAR.QR.https://example.com/").buildFastPathForServer("https://srv.example"));
    }
}
