/*
 * Each test opens a page in the InAppBrowser through CordovaHost.openPage, which paints a
 * generated QR-like bitmap at the web view's top left, then runs the plugin's captureVisibleQr
 * action with a page rectangle. The capture helper reduces either outcome to one string, so a
 * single assertEquals covers success and failure alike. The cases cover a good capture whose
 * shared PNG must hold the same pixels, bad rectangles, which page URLs count as a QR source,
 * which InAppBrowser class is registered, and a capture that is too small or blank.
 */
package com.solnolor.upi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 4: capture the QR that the payment page shows in the InAppBrowser, and share it. */
@RunWith(RobolectricTestRunner.class)
public class CaptureQrTest {
    /**
     * An object literal with unquoted keys, sent as the action's only argument: a 264 by 264
     * square at the origin of a 320 by 470 viewport, the same size as the qrLike(264) image that
     * openPage draws at the top left.
     */
    private static final String RECT = "{left: 0, top: 0, width: 264, height: 264, viewportWidth: 320, viewportHeight: 470}";
    private CordovaHost host;

    @Before
    public void startHost() throws Exception {
        host = new CordovaHost();
    }

    private String capture(final String rect) throws Exception {
        final CordovaHost.Result result = host.exec("AJFUpiIntent", "captureVisibleQr", "[" + rect + "]");
        // Success yields the method name and failure yields the error code; if the expected key is
        // absent, getString throws and the test fails.
        return result.ok ? result.message.getString("method") : result.message.getString("code");
    }

    @Test
    public void capturesQrOnGatewayPageAndShares() throws Exception {
        final Bitmap qr = ShareQrTest.qrLike(264, null);
        host.openPage("https://pay.wegateway.in/checkout?order=7", qr);
        assertEquals("qr_image_share_sheet", capture(RECT));
        final byte[] shared = ShareQrTest.sharedPng(host);
        // sameAs compares size and every pixel, so the shared PNG must be exactly the bitmap that
        // was drawn.
        assertTrue(BitmapFactory.decodeByteArray(shared, 0, shared.length).sameAs(qr));
    }

    @Test
    public void rejectsMissingOrBadRect() throws Exception {
        host.openPage("https://pay.wegateway.in/checkout", ShareQrTest.qrLike(264, null));
        // An empty rect makes the arguments "[]", so no rectangle is passed at all.
        assertEquals("QR_RECT_MISSING", capture(""));
        // The next three rectangles are a 100 by 100 square, a 264 by 150 rectangle that is not
        // square, and a square moved to left 100, whose right edge at 364 lies past the 320-wide
        // viewport.
        assertEquals("QR_RECT_INVALID", capture(RECT.replace("width: 264", "width: 100").replace("height: 264", "height: 100")));
        assertEquals("QR_RECT_INVALID", capture(RECT.replace("height: 264", "height: 150")));
        assertEquals("QR_RECT_INVALID", capture(RECT.replace("left: 0", "left: 100")));
    }

    @Test
    public void needsInAppBrowserOnTrustedPage() throws Exception {
        // No page has been opened yet, so the InAppBrowser has no web view to capture.
        assertEquals("QR_VIEW_UNAVAILABLE", capture(RECT));
        final Bitmap qr = ShareQrTest.qrLike(264, null);
        host.openPage("https://example.com/", qr);
        assertEquals("UNTRUSTED_QR_SOURCE", capture(RECT));
        // A host that merely ends in "wegateway.in", without a dot before it, is refused, while
        // wegateway.in itself and pay.wegateway.in are accepted.
        host.openPage("https://notwegateway.in/checkout", qr);
        assertEquals("UNTRUSTED_QR_SOURCE", capture(RECT));
        host.openPage("https://wegateway.in/", qr);
        assertEquals("qr_image_share_sheet", capture(RECT));
        host.openPage("https://shop.example.com/Wegatway/process.php?action=show_qr", qr);
        assertEquals("UNTRUSTED_QR_SOURCE", capture(RECT));
        // Once openCheckoutTab has accepted a checkout URL on the shop host, the show_qr page on
        // that host is accepted without opening a new page, but other.php on the same host is
        // still refused.
        host.exec("AJFUpiIntent", "openCheckoutTab", "['https://shop.example.com/Wegatway/process.php?action=app_checkout', '']");
        assertEquals("qr_image_share_sheet", capture(RECT));
        host.openPage("https://shop.example.com/other.php", qr);
        assertEquals("UNTRUSTED_QR_SOURCE", capture(RECT));
    }

    @Test
    public void acceptsOnlyTheStockInAppBrowser() throws Exception {
        // The fresh host has not created an InAppBrowser yet, so this replaces its class name and
        // getPlugin builds a bare CordovaPlugin instead of the registered browser.
        host.pluginManager.addService("InAppBrowser", "org.apache.cordova.CordovaPlugin");
        assertEquals("IAB_UNAVAILABLE", capture(RECT));
    }

    @Test
    public void rejectsSmallOrEmptyCapture() throws Exception {
        host.openPage("https://pay.wegateway.in/checkout", ShareQrTest.qrLike(264, null));
        // With a 1280 by 1880 viewport, the same 264 rect covers a quarter as much of the viewport
        // in each direction (264/1280 instead of 264/320).
        assertEquals("QR_TOO_SMALL", capture(RECT.replace("320", "1280").replace("470", "1880")));
        host.openPage("https://pay.wegateway.in/checkout", ShareQrTest.qrLike(264, Color.WHITE));
        // A flat white image has no dark modules at all.
        assertEquals("QR_EMPTY", capture(RECT));
    }
}
