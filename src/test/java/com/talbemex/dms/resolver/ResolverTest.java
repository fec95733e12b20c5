/*
 * Runs Resolver end to end against a ResolverServer that setUp starts on a free loopback port with
 * the USER and PASSWORD credentials and the payoff data file, and that tearDown stops. Recording
 * makes every resolved content or error land in the shared mResults list. The next method polls
 * that list while idling the main looper, so results posted there get delivered, and resolve pairs
 * one request with one wait. The tests cover payoff fields, error codes, barcode kinds answered
 * without the service, a restart during delivery, and how stop suppresses results.
 */
package com.talbemex.dms.resolver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.payload.Payload;
import com.talbemex.stubs.ResolverServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** Resolving as an app does, against the stand-in resolver service. */
@RunWith(RobolectricTestRunner.class)
public class ResolverTest {
    /**
     * USER and PASSWORD must match what setUp gives the server; any other pair gets a 401 reply.
     */
    private static final String USER = "app-user";
    private static final String PASSWORD = "app-password";
    /**
     * The server answers by PayloadPath, and the first test shows the data file has an entry for
     * this one.
     */
    private static final String WATERMARK = "IMG.KE.WOM1.v9.000036000291452";

    private ResolverServer mServer;
    private int mPort;
    /**
     * Holds ResolvedContent or ResolveError in arrival order and is never cleared within a test,
     * so next finds a new result by index.
     */
    private final List<Object> mResults = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(SdkInitProvider.class);
        mServer = new ResolverServer(USER, PASSWORD, new File("stubs/data/resolver-payoffs.json"));
        // Port 0 asks for a free port; the one actually bound is kept for building URLs.
        mPort = mServer.start(0);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /** A resolver as an app writes it: results and errors go to mResults. */
    private class Recording extends Resolver {
        Recording(String user, String password, String url) {
            super(user, password, false, url);
        }

        @Override
        public void onPayloadResolved(ResolvedContent data) {
            mResults.add(data);
        }

        @Override
        public void onError(Payload payload, ResolveError error) {
            mResults.add(error);
        }
    }

    private Resolver started(String user, String password, String url) {
        Resolver resolver = new Recording(user, password, url);
        // Each resolver is started before any resolve; the last test shows results are held back
        // while it is stopped.
        resolver.start();
        return resolver;
    }

    private Resolver started() {
        // The server accepts any prefix before /api/v2/payoffcpm/, so the /resolver prefix here
        // and the bare URLs below both reach it.
        return started(USER, PASSWORD, "https://127.0.0.1:" + mPort + "/resolver");
    }

    /** Runs the main looper for up to the given time or until a result comes; gives it or null. */
    private Object next(long millis) throws InterruptedException {
        // Counting from the size on entry, the first entry added afterwards is this call's result
        // even when earlier ones remain.
        int before = mResults.size();
        for (long end = System.currentTimeMillis() + millis; mResults.size() == before && System.currentTimeMillis() < end; ) {
            // Sleeping lets the request make progress on other threads between idles; each idle
            // then runs whatever delivery was posted to the main looper.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Null means nothing arrived before the deadline.
        return mResults.size() > before ? mResults.get(before) : null;
    }

    private Object resolve(Resolver resolver, String path) throws InterruptedException {
        resolver.resolve(new Payload(path));
        return next(10000);
    }

    @Test
    public void resolvablePayloadsComeBackWithTheirPayoffs() throws Exception {
        Resolver resolver = started();
        Payload watermark = new Payload(WATERMARK);
        resolver.resolve(watermark);
        // The cast fails if an error was recorded instead, and a timeout gives null, so the next
        // line throws.
        ResolvedContent content = (ResolvedContent) next(10000);
        // The content carries the very Payload object passed to resolve, not a copy.
        assertSame(watermark, content.getPayload());
        assertEquals("svc-1001", content.getCorrelationKey());
        List<ContentItem> items = content.getContentItems();
        assertEquals(3, items.size());
        assertEquals(ContentItem.Category.SmartLabel, items.get(0).getCategory());
        assertEquals("SmartLabel®", items.get(0).getTitle());
        assertEquals("https://smartlabel.example/00036000291452", items.get(0).getContent());
        assertEquals("IMG-SL.KE.WOM1.v9.000036000291452", items.get(0).getPayload());
        assertEquals("Product page", items.get(1).getTitle());
        assertEquals("Tomato soup", items.get(1).getSubTitle());
        assertEquals("https://brand.example/soup", items.get(1).getContent());
        assertEquals(WATERMARK, items.get(1).getPayload());
        assertEquals("Recipes", items.get(2).getTitle());
        assertFalse(items.get(2).isSynthesizedContent());
        ProductDetail detail = content.getProductDetail();
        assertTrue(detail.isCertified());
        assertEquals("Tomato Soup", detail.getProductName());
        assertEquals(1, detail.getQuantityList().size());

        // The same started resolver serves a second request.
        content = (ResolvedContent) resolve(resolver, "BAR.UPCA.036000291452");
        assertEquals(1, content.getContentItems().size());
        assertEquals("Where to buy", content.getContentItems().get(0).getTitle());
        assertEquals("https://shop.example/036000291452", content.getContentItems().get(0).getContent());
        assertEquals("BAR.UPCA.036000291452", content.getContentItems().get(0).getPayload());
        assertFalse(content.isProductDetailAvailable());
    }

    @Test
    public void failuresGiveTheirErrors() throws Exception {
        String url = "https://127.0.0.1:" + mPort;
        assertEquals(Resolver.ResolveError.Error_Invalid_Credentials,
                resolve(started(USER, "wrong", url), WATERMARK));
        assertEquals(Resolver.ResolveError.Error_Default_Credentials,
                resolve(started(Resolver.DEFAULT_USERNAME, Resolver.DEFAULT_PASSWORD, url), WATERMARK));
        Resolver resolver = started();
        // This path has no entry in the data file, so the server replies 404, which surfaces as
        // Error_Network.
        assertEquals(Resolver.ResolveError.Error_Network, resolve(resolver, "IMG.KE.WOM1.v9.000012345678905"));
        assertEquals(Resolver.ResolveError.Error_Invalid_Response, resolve(resolver, "AUD.AFRE.AW1.v3.5C0FFEE"));
        // A request would reach no plain-HTTP server there and give Error_Network.
        assertEquals(Resolver.ResolveError.Error_Unsupported_Resolver,
                resolve(started(USER, PASSWORD, "http://127.0.0.1:" + mPort), WATERMARK));
    }

    @Test
    public void codesTheServiceDoesNotResolveAreAnsweredLocally() throws Exception {
        // A request would be answered 404 (Error_Network): these paths are not in the data file.
        Resolver resolver = started();
        // Each row gives the payload, the expected title and the expected content: a QR code gives
        // its own text for both, while the other kinds give the code as title and a shopping
        // search for it, e.g. "A-1" becomes "...q=A-1&tbm=shop".
        String[][] cases = {
                {"BAR.QR.https://example.com/a", "https://example.com/a", "https://example.com/a"},
                {"BAR.CODE128.A-1", "A-1", "https://www.google.com/search?q=A-1&tbm=shop"},
                {"BAR.DATABAR.0100036000291452", "0100036000291452", "https://www.google.com/search?q=0100036000291452&tbm=shop"},
        };
        for (String[] c : cases) {
            ContentItem item = ((ResolvedContent) resolve(resolver, c[0])).getContentItems().get(0);
            // Marks an item built by the resolver itself rather than returned by the service.
            assertTrue(item.isSynthesizedContent());
            assertEquals(c[1], item.getTitle());
            assertEquals(c[2], item.getContent());
        }
    }

    @Test
    public void startDuringADeliveryKeepsTheResolverAnswering() throws Exception {
        AtomicBoolean restarted = new AtomicBoolean();
        Resolver resolver = new Recording(USER, PASSWORD, "https://127.0.0.1:" + mPort + "/resolver") {
            @Override
            protected void dispatchOnPayloadResolved(ResolvedContent data) {
                // The app starts the resolver again, on its own thread, while a result is delivered.
                if (!restarted.getAndSet(true)) {
                    Thread app = new Thread(this::start);
                    app.start();
                    try {
                        // Joining makes start finish on the other thread while this delivery is
                        // still in progress.
                        app.join();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                super.dispatchOnPayloadResolved(data);
            }
        };
        resolver.start();
        assertTrue(resolve(resolver, "BAR.QR.first") instanceof ResolvedContent);
        // A second result still arriving shows the resolver kept answering after the mid-delivery
        // start.
        assertTrue(resolve(resolver, "BAR.QR.second") instanceof ResolvedContent);
    }

    @Test
    public void stopKeepsResultsFromTheListenerUntilStart() throws Exception {
        Resolver resolver = started();
        resolver.stop();
        assertFalse(resolver.isResolverStarted());
        resolver.resolve(new Payload("BAR.QR.first"));
        // With the resolver stopped, no result is delivered within one second.
        assertNull(next(1000));

        resolver.start();
        ResolvedContent content = (ResolvedContent) resolve(resolver, "BAR.QR.second");
        assertEquals("BAR.QR.second", content.getPayload().getPayloadString());
        // Only the second payload's result has been recorded by now; the one requested while
        // stopped did not show up after start.
        assertEquals(1, mResults.size());
    }
}
