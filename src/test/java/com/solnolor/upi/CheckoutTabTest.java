/*
 * Runs the plugin's openCheckoutTab action with a JSON array of a URL and an expected page host,
 * and checks what was started or which error code came back. The trusted host is read from the
 * activity's packaged www/js files: the packaged helper writes those files into a temporary APK
 * and swaps in a PackagedActivity that serves them. Tests that never call packaged rely on the
 * default activity's own assets, and there shop.example.com is accepted. The last test turns on
 * Robolectric's activity checks, so what counts as installed decides between Chrome, another
 * browser or an error.
 */
package com.solnolor.upi;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 2: open the payment checkout page in a Custom Tab, trusting only the app's packaged host. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutTabTest {
    private static final String CHECKOUT = "https://shop.example.com/Wegatway/process.php?action=app_checkout&order=7";
    private CordovaHost host;

    @Before
    public void startHost() throws Exception {
        host = new CordovaHost();
    }

    /** An activity whose packaged assets are the files that a test gives. */
    public static class PackagedActivity extends Activity {
        /**
         * Static because Robolectric builds the activity itself, so the test cannot hand the
         * assets to a constructor; packaged sets this field before buildActivity, and each call
         * replaces it.
         */
        static AssetManager assets;

        @Override
        public AssetManager getAssets() {
            return assets;
        }
    }

    /**
     * Arguments alternate between a file name and its text, so an odd count throws on
     * pathThenText[i + 1]; with no arguments the APK holds no files.
     */
    private void packaged(final String... pathThenText) throws Exception {
        final File apk = File.createTempFile("www", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            for (int i = 0; i < pathThenText.length; i += 2) {
                // Each entry is placed under assets/www/js/, so the asset manager lists it as
                // www/js/<name>.
                zip.putNextEntry(new ZipEntry("assets/www/js/" + pathThenText[i]));
                zip.write(pathThenText[i + 1].getBytes(UTF_8));
            }
        }
        // AssetManager's no-argument constructor and addAssetPath are hidden, so they are reached
        // by reflection; each call builds a new manager over a new temporary APK.
        PackagedActivity.assets = AssetManager.class.getDeclaredConstructor().newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(PackagedActivity.assets, apk.getPath());
        // The plugin reaches the activity through CordovaHost.getActivity, which returns this
        // field, so even a plugin instance created earlier sees the new assets.
        host.activity = Robolectric.buildActivity(PackagedActivity.class).setup().get();
    }

    private String openTab(final String url, final String expectedHost) throws Exception {
        final CordovaHost.Result result = host.exec("AJFUpiIntent", "openCheckoutTab",
            new JSONArray().put(url).put(expectedHost).toString());
        return result.ok ? result.message.getString("type") : result.message.getString("code");
    }

    @Test
    public void opensCheckoutOnConfiguredHost() throws Exception {
        final CordovaHost.Result result = host.exec("AJFUpiIntent", "openCheckoutTab", "['" + CHECKOUT + "', '']");
        // An exact string comparison, so both the keys and their order must match.
        assertEquals("{\"opened\":true,\"paymentVerified\":false,\"type\":\"custom-tab\"}", result.message.toString());
        final Intent intent = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(CHECKOUT, intent.getDataString());
        assertEquals("com.android.chrome", intent.getPackage());
    }

    @Test
    public void urlAndPageHostChecks() throws Exception {
        // The expected host is matched without regard to case: "SHOP.Example.com" is accepted for
        // shop.example.com.
        assertEquals("custom-tab", openTab(CHECKOUT, "SHOP.Example.com"));
        assertEquals("CHECKOUT_HOST_UNTRUSTED", openTab(CHECKOUT, "evil.example.com"));
        // The test expects the plugin to report "shop.a" as an invalid URL rather than an
        // untrusted one.
        assertEquals("CHECKOUT_URL_INVALID", openTab("https://shop.a/", ""));
        assertEquals("CHECKOUT_URL_BLOCKED", openTab("https://shop.example.com/other.php?action=app_checkout", ""));
        assertEquals("CHECKOUT_URL_BLOCKED", openTab(CHECKOUT.replace("shop.example.com", "evil.example.com"), ""));
    }

    @Test
    public void customJsIsReadOnlyWhenAppConfigIsMissingOrEmpty() throws Exception {
        final String fallback = CHECKOUT.replace("shop.example.com", "dev.example.com");
        // With only custom.js, its URL constant supplies the trusted host, here dev.example.com.
        packaged("custom.js", "const URL = \"https://dev.example.com\";");
        assertEquals("custom-tab", openTab(fallback, ""));
        // An empty app-config.js counts as missing, and even a conditional naming both a live and
        // a dev host still lets the dev host through.
        packaged("app-config.js", "", "custom.js", "const URL = isLive ? \"https://live.example.com\" : \"https://dev.example.com\";");
        assertEquals("custom-tab", openTab(fallback, ""));
        // A non-empty app-config.js with BACKEND_URL takes precedence, so the dev host from
        // custom.js is blocked.
        packaged("app-config.js", "var BACKEND_URL = \"https://shop.example.com\";", "custom.js", "const URL = \"https://dev.example.com\";");
        assertEquals("CHECKOUT_URL_BLOCKED", openTab(fallback, ""));
        // A BACKEND_URL that carries a path (/api) leaves the checkout host untrusted.
        packaged("app-config.js", "var BACKEND_URL = \"https://shop.example.com/api\";");
        assertEquals("CHECKOUT_HOST_UNTRUSTED", openTab(CHECKOUT, ""));
        // With no config files at all, no host is trusted.
        packaged();
        assertEquals("CHECKOUT_HOST_UNTRUSTED", openTab(CHECKOUT, ""));
    }

    @Test
    public void triesChromeThenAnyCustomTabBrowser() throws Exception {
        // With activity checks on, startActivity fails for an intent that no installed activity
        // handles, so with no browser installed the plugin reports BROWSER_NOT_INSTALLED.
        shadowOf(host.activity.getApplication()).checkActivities(true);
        assertEquals("BROWSER_NOT_INSTALLED", openTab(CHECKOUT, ""));
        host.installApp("org.other.browser", "https");
        assertEquals("custom-tab", openTab(CHECKOUT, ""));
        // With only another browser installed, the intent goes out with no package, so the system
        // picks the handler.
        assertNull(shadowOf(host.activity).getNextStartedActivity().getPackage());
        host.installApp("com.android.chrome", "https");
        assertEquals("custom-tab", openTab(CHECKOUT, ""));
        // Once Chrome is installed, it is chosen again by package name.
        assertEquals("com.android.chrome", shadowOf(host.activity).getNextStartedActivity().getPackage());
    }
}
