/*
 * Runs a single plugin action picked by the system properties action and args, then prints whether
 * the success or error callback fired, followed by every activity that the action started. For
 * captureVisibleQr it first opens the given page URL and paints the PNG from the qr path into it.
 */
package com.solnolor.upi;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: mvn test -Dtest=UpiExample -Daction=ACTION -Dargs='[...]' (for captureVisibleQr
 * also -Dpage=URL -Dqr=PNG). Prints what reached the page and what was started.
 */
@RunWith(RobolectricTestRunner.class)
public class UpiExample {
    @Test
    public void run() throws Exception {
        final CordovaHost host = new CordovaHost();
        // With no action property, "open" is run; an action the plugin does not handle makes
        // execute return false, and handled stays false.
        final String action = System.getProperty("action", "open");
        if ("captureVisibleQr".equals(action)) {
            // BitmapFactory.decodeFile returns null when the file cannot be read or decoded.
            host.openPage(System.getProperty("page"), BitmapFactory.decodeFile(System.getProperty("qr")));
        }
        final CordovaHost.Result result = host.exec("AJFUpiIntent", action, System.getProperty("args", "[]"));
        System.out.println(!result.handled ? "invalid action: " + action
            : (result.ok ? "success: " : "error: ") + result.message);
        // getNextStartedActivity removes each intent from the queue, so the loop prints every
        // started intent once and stops at null.
        for (Intent started; (started = shadowOf(host.activity).getNextStartedActivity()) != null; ) {
            System.out.println("started: " + started.getAction() + " data=" + started.getData()
                + " package=" + started.getPackage() + " categories=" + started.getCategories());
            final Intent inner = started.getParcelableExtra(Intent.EXTRA_INTENT);
            // Only a wrapping intent such as the share chooser carries EXTRA_INTENT; its
            // EXTRA_STREAM URI is opened through the content resolver to print the byte count.
            if (inner != null) {
                final Uri stream = inner.getParcelableExtra(Intent.EXTRA_STREAM);
                try (InputStream in = host.activity.getContentResolver().openInputStream(stream)) {
                    System.out.println("  shares: " + inner.getAction() + " " + inner.getType() + " " + stream
                        + " (" + in.readAllBytes().length + " bytes)");
                }
            }
        }
    }
}
