/*
 * Sends a base64 PNG data URL to the plugin's shareGPayQr action and checks that a system chooser
 * wraps an ACTION_SEND of image/png whose content URI gives back the very same bytes. The qrLike,
 * png and sharedPng helpers are static so that CaptureQrTest can build its page image and read the
 * shared file with them. The failure cases expect QR_INVALID for a JPEG, a broken PNG signature,
 * an image that is too small and flat images with no pattern.
 */
package com.solnolor.upi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 3: share a payment QR image through the system share sheet. */
@RunWith(RobolectricTestRunner.class)
public class ShareQrTest {
    private CordovaHost host;

    @Before
    public void startHost() throws Exception {
        host = new CordovaHost();
    }

    /** A side x side image: black and white modules like a QR's, or one flat colour. */
    static Bitmap qrLike(final int side, final Integer flat) {
        final Bitmap bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        // With a flat colour, the loop condition fails at once and the image stays that single
        // colour.
        bitmap.eraseColor(flat != null ? flat : Color.WHITE);
        for (int y = 0; flat == null && y < side; y++) {
            for (int x = 0; x < side; x++) {
                // Each seed comes from the 8-pixel block coordinates, so every 8 by 8 block is all
                // black or all white and the pattern repeats across calls; for example, x=10 and
                // y=3 give seed 1*997+0 = 997.
                if (new Random(x / 8 * 997 + y / 8).nextBoolean()) bitmap.setPixel(x, y, Color.BLACK);
            }
        }
        return bitmap;
    }

    static byte[] png(final Bitmap bitmap) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless and ignores the quality value, so the tests can compare the bytes
        // exactly.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private CordovaHost.Result share(final String dataUrl) throws Exception {
        return host.exec("AJFUpiIntent", "shareGPayQr", new JSONArray().put(dataUrl).toString());
    }

    private String code(final byte[] png) throws Exception {
        // NO_WRAP keeps the base64 on one line; optString returns an empty string when the message
        // holds no code.
        return share("data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP)).message.optString("code");
    }

    /** The chooser that a share started, and the bytes behind the content URI that it shares. */
    static byte[] sharedPng(final CordovaHost host) throws Exception {
        final Intent chooser = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        final Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The URI is always the same: the example app's FileProvider authority, the payment_share
        // path and the file payment_qr.png.
        assertEquals("content://com.solnolor.upi.example.fileprovider/payment_share/payment_qr.png", uri.toString());
        try (InputStream in = host.activity.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void sharesQrThroughFileProvider() throws Exception {
        final byte[] png = png(qrLike(264, null));
        // Base64.DEFAULT inserts line breaks, so this case expects the plugin to accept wrapped
        // base64.
        final CordovaHost.Result result = share("data:image/png;base64," + Base64.encodeToString(png, Base64.DEFAULT));
        assertEquals("{\"launched\":true,\"paymentVerified\":false,\"method\":\"qr_image_share_sheet\"}",
            result.message.toString());
        // The shared file must match the sent PNG byte for byte.
        assertArrayEquals(png, sharedPng(host));
    }

    @Test
    public void rejectsWhatIsNotARealQrPng() throws Exception {
        assertEquals("QR_INVALID", share("data:image/jpeg;base64,/9j/4AAQ").message.getString("code"));
        final byte[] wrongSignature = png(qrLike(264, null));
        // Byte 1 of a PNG signature is normally 'P'; changing it leaves the header wrong.
        wrongSignature[1] = 'Q';
        assertEquals("QR_INVALID", code(wrongSignature));
        // A 99-pixel side is refused, and so are flat white and flat grey images of the accepted
        // size.
        assertEquals("QR_INVALID", code(png(qrLike(99, null))));
        assertEquals("QR_INVALID", code(png(qrLike(264, Color.WHITE))));
        assertEquals("QR_INVALID", code(png(qrLike(264, Color.GRAY))));
    }
}
