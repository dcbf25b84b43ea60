/*
 * Exposes four Cordova actions that start payments outside the web view: opening a checkout page
 * in a Custom Tab, launching a UPI deep link in a payment app, sharing a PNG QR image through the
 * system share sheet, and capturing a QR region from the InAppBrowser page. execute dispatches
 * each action, link launching and QR sharing run on the Cordova thread pool, and every activity
 * start happens on the UI thread. openCheckoutTab stores the host it accepted in
 * trustedCheckoutHost, which captureVisibleQr later reads to decide whether the shown page may be
 * captured. A captured crop is checked, encoded as a PNG data URL and fed back into shareGPayQr,
 * and every error callback goes through fail as a code and message object.
 */
package com.solnolor.upi;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.PixelCopy;
import android.view.Window;
import android.webkit.WebView;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native bridge for UPI payment launching, checkout tabs and payment QR sharing.
 */
public final class AJFUpiIntent extends CordovaPlugin {

    private static final String PAYTM = "net.one97.paytm";
    private static final String GPAY = "com.google.android.apps.nbu.paisa.user";
    /**
     * Host accepted by the most recent openCheckoutTab validation, empty until then, so before any
     * checkout only gateway pages pass the capture check. volatile because it is written on the
     * thread that calls execute and read inside a UI-thread task.
     */
    private volatile String trustedCheckoutHost = "";

    /**
     * Returns true for the four known actions even when the work later fails, since results arrive
     * through cb; false only for an unknown action, which Cordova reports as invalid.
     */
    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext cb) throws JSONException {
        if ("openCheckoutTab".equals(action)) {
            final String url = args.optString(0, "").trim();
            // Lowercased so the equality check in openCheckoutTab against the lowercased packaged
            // host ignores case; an empty value means the packaged host is used as is.
            final String expectedHost = args.optString(1, "").trim().toLowerCase(Locale.ROOT);
            openCheckoutTab(url, expectedHost, cb);
            return true;
        }
        if ("shareGPayQr".equals(action)) {
            final String dataUrl = args.optString(0, "");
            // Base64 and bitmap decoding plus file writing happen on the pool, off the thread that
            // called execute.
            cordova.getThreadPool().execute(() -> shareGPayQr(dataUrl, cb));
            return true;
        }
        if ("captureVisibleQr".equals(action)) {
            // Only validates numbers here and then hops to the UI thread itself, so no pool task
            // is needed.
            captureVisibleQr(args.optJSONObject(0), cb);
            return true;
        }
        if (!"open".equals(action)) return false;
        final String rawUrl = args.optString(0, "").trim();
        final String app = args.optString(1, "auto").trim().toLowerCase(Locale.ROOT);
        // An empty expected amount disables the amount comparison in launch.
        final String expectedAmount = args.optString(2, "").trim();
        // Links longer than 4096 characters are refused before any parsing.
        if (rawUrl.isEmpty() || rawUrl.length() > 4096) {
            fail(cb, "INVALID_LINK", "Invalid UPI link.");
        } else {
            cordova.getThreadPool().execute(() -> {
                try {
                    launch(rawUrl, app, expectedAmount, cb);
                } catch (final Exception ignored) {
                    fail(cb, "UPI_LAUNCH_FAILED", "Could not open the payment app.");
                }
            });
        }
        return true;
    }

    /**
     * Reads a bundled asset as UTF-8 text in 4096-byte chunks; returns empty when the asset is
     * missing, unreadable or would exceed 2,000,000 bytes, so callers treat empty as no
     * configuration.
     */
    private String readPackagedAsset(final String path) {
        try (InputStream stream = cordova.getActivity().getAssets().open(path)) {
            final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            final byte[] chunk = new byte[4096];
            int read;
            while ((read = stream.read(chunk)) != -1) {
                // Checked before each write, so an asset of exactly 2,000,000 bytes is read but
                // one byte more is rejected.
                if (buffer.size() + read > 2_000_000) return "";
                buffer.write(chunk, 0, read);
            }
            return buffer.toString("UTF-8");
        } catch (final Exception ignored) {
            return "";
        }
    }

    private String strictHostFromBase(final String baseUrl) {
        try {
            final Uri uri = Uri.parse(baseUrl);
            final String host = uri.getHost();
            final String path = uri.getPath();
            if (!"https".equalsIgnoreCase(uri.getScheme())
                    || host == null
                    || !host.matches("^[A-Za-z0-9](?:[A-Za-z0-9.-]*[A-Za-z0-9])?$")
                    || uri.getUserInfo() != null
                    || uri.getQuery() != null
                    || uri.getFragment() != null
                    || (uri.getPort() != -1 && uri.getPort() != 443)
                    || !(path == null || path.isEmpty() || "/".equals(path))) return "";
            return host.toLowerCase(Locale.ROOT);
        } catch (final Exception ignored) {
            return "";
        }
    }

    /**
     * Derives the allowed checkout host from the app's own bundled scripts. app-config.js wins
     * whenever it is non-empty, even if its BACKEND_URL assignment is absent; in that case the
     * result is empty and custom.js is not read.
     */
    private String packagedCheckoutHost() {
        final String config = readPackagedAsset("www/js/app-config.js");
        if (!config.isEmpty()) {
            final Pattern pattern = Pattern.compile(
                "\\bvar\\s+BACKEND_URL\\s*=\\s*['\"](https://[^'\"]+)['\"]");
            final Matcher match = pattern.matcher(config);
            return match.find() ? strictHostFromBase(match.group(1)) : "";
        }
        // Reached only when app-config.js is missing, unreadable or too large; if custom.js is
        // absent too, the patterns below match nothing and the host is empty.
        final String fallback = readPackagedAsset("www/js/custom.js");
        final Pattern urlPattern = Pattern.compile(
            "\\bconst\\s+URL\\s*=\\s*['\"](https://[^'\"]+)['\"]");
        final Matcher direct = urlPattern.matcher(fallback);
        if (direct.find()) return strictHostFromBase(direct.group(1));
        final Pattern development = Pattern.compile(
            "(?s)\\bconst\\s+URL\\s*=.{0,240}?\\:\\s*['\"](https://[^'\"]+)['\"]\\s*;");
        final Matcher match = development.matcher(fallback);
        return match.find() ? strictHostFromBase(match.group(1)) : "";
    }

    /**
     * Opens the checkout page in a Custom Tab only after three gates: a length of 20 to 8192
     * characters, a requested host equal to the packaged host, and an exact HTTPS URL shape on
     * that host. Success reports only that the tab opened, so paymentVerified is false.
     */
    private void openCheckoutTab(final String rawUrl, final String expectedHost, final CallbackContext cb) {
        try {
            if (rawUrl == null || rawUrl.length() < 20 || rawUrl.length() > 8192) {
                fail(cb, "CHECKOUT_URL_INVALID", "Invalid payment checkout URL.");
                return;
            }
            final String allowedHost = packagedCheckoutHost();
            // An empty expected host falls back to the packaged one, so the check below then fails
            // only when no packaged host was found; a non-empty one must equal it exactly after
            // lowercasing.
            final String requiredHost = expectedHost.isEmpty() ? allowedHost : expectedHost;
            if (allowedHost.isEmpty() || !requiredHost.equals(allowedHost)) {
                fail(cb, "CHECKOUT_HOST_UNTRUSTED", "Checkout domain does not match the installed app configuration.");
                return;
            }
            final Uri uri = Uri.parse(rawUrl);
            // The path and action value must match exactly, path case included, while other query
            // parameters are allowed; a port of -1 means none was written.
            final boolean safe = "https".equalsIgnoreCase(uri.getScheme())
                && requiredHost.equalsIgnoreCase(uri.getHost())
                && "/Wegatway/process.php".equals(uri.getPath())
                && "app_checkout".equals(uri.getQueryParameter("action"))
                && uri.getUserInfo() == null
                && (uri.getPort() == -1 || uri.getPort() == 443);
            if (!safe) {
                fail(cb, "CHECKOUT_URL_BLOCKED", "Checkout URL must use HTTPS on " + requiredHost + " with /Wegatway/process.php?action=app_checkout.");
                return;
            }
            // Set once validation passes and kept for later captureVisibleQr checks; each later
            // accepted checkout replaces it and nothing here clears it.
            trustedCheckoutHost = requiredHost;
            final Activity activity = cordova.getActivity();
            // Tab building and launching run on the UI thread, and the callback is answered from
            // there.
            activity.runOnUiThread(() -> {
                try {
                    final CustomTabColorSchemeParams scheme = new CustomTabColorSchemeParams.Builder()
                        .setToolbarColor(Color.rgb(255, 213, 91))
                        .setNavigationBarColor(Color.BLACK)
                        .build();
                    final CustomTabsIntent customTab = new CustomTabsIntent.Builder()
                        .setDefaultColorSchemeParams(scheme)
                        .setShowTitle(true)
                        .setShareState(CustomTabsIntent.SHARE_STATE_ON)
                        .setSendToExternalDefaultHandlerEnabled(true)
                        .setUrlBarHidingEnabled(false)
                        .build();
                    try {
                        customTab.intent.setPackage("com.android.chrome");
                        // launchUrl throws ActivityNotFoundException when the pinned package is
                        // absent, which triggers the unpinned retry below.
                        customTab.launchUrl(activity, uri);
                    } catch (final ActivityNotFoundException chromeMissing) {
                        // Chrome is missing: let any custom-tab capable browser handle it.
                        customTab.intent.setPackage(null);
                        // If this retry also finds no handler, the exception reaches the outer
                        // catch and reports BROWSER_NOT_INSTALLED.
                        customTab.launchUrl(activity, uri);
                    }
                    final JSONObject result = new JSONObject();
                    result.put("opened", true);
                    result.put("paymentVerified", false);
                    result.put("type", "custom-tab");
                    cb.success(result);
                } catch (final ActivityNotFoundException missing) {
                    fail(cb, "BROWSER_NOT_INSTALLED", "Install or enable Google Chrome to open payment checkout.");
                } catch (final SecurityException blocked) {
                    fail(cb, "BROWSER_BLOCKED", "Android blocked the checkout browser.");
                } catch (final Exception ignored) {
                    fail(cb, "CHECKOUT_OPEN_FAILED", "Payment website could not be opened.");
                }
            });
        } catch (final Exception ignored) {
            // Covers failures before the UI hop, such as reading the packaged host or parsing the
            // URL.
            fail(cb, "CHECKOUT_URL_INVALID", "Invalid payment checkout URL.");
        }
    }

    /**
     * Validates a UPI link against the chosen app, merchant, currency and amount, then starts the
     * payment app. The GPAY refusal comes before shape validation, so gpay and tez links get
     * GPAY_QR_ONLY rather than INVALID_LINK. Any exception while checking, including a non-numeric
     * amount rejected by BigDecimal, ends in INVALID_LINK.
     */
    private void launch(final String rawUrl, final String app, final String expectedAmount, final CallbackContext cb) {
        final Uri uri;
        final Uri compatibilityUri;
        final String packageName;
        try {
            if (rawUrl.toLowerCase(Locale.ROOT).startsWith("intent://")) {
                // The link is parsed into an Intent so the package and data URI it carries can be
                // checked; a link without a package leaves packageName null, and one without data
                // leaves uri null.
                final Intent parsed = Intent.parseUri(rawUrl, Intent.URI_INTENT_SCHEME);
                packageName = parsed.getPackage();
                uri = parsed.getData();
                if (packageName != null && !packageName.equals(GPAY) && !packageName.equals(PAYTM)) {
                    fail(cb, "INVALID_APP", "Unsupported payment app.");
                    return;
                }
            } else {
                packageName = null;
                uri = Uri.parse(rawUrl);
            }
            // Refuses a GPAY selection, a link naming the GPAY package, or a gpay or tez scheme;
            // that app is served only through QR image sharing.
            if ("gpay".equals(app) || GPAY.equals(packageName)
                || (uri != null && ("gpay".equalsIgnoreCase(uri.getScheme())
                    || "tez".equalsIgnoreCase(uri.getScheme())))) {
                fail(cb, "GPAY_QR_ONLY", "Use Google Pay QR image sharing.");
                return;
            }
            if (uri == null || !validPayUri(uri)) {
                fail(cb, "INVALID_LINK", "Checkout did not provide a valid UPI payment link.");
                return;
            }
            // Paytm deep links get a fallback: the same query as a standard UPI pay URI, scoped to Paytm.
            if ("paytm".equals(app)
                && ("paytmmp".equalsIgnoreCase(uri.getScheme())
                    || "paytm".equalsIgnoreCase(uri.getScheme()))) {
                final String encodedQuery = uri.getEncodedQuery();
                if (encodedQuery == null || encodedQuery.isEmpty()) {
                    fail(cb, "INVALID_LINK", "Checkout Paytm payment link is incomplete.");
                    return;
                }
                compatibilityUri = Uri.parse("upi://pay?" + encodedQuery);
            } else {
                compatibilityUri = null;
            }
            // pa is read from the original link and must be non-blank and at most 256 characters.
            final String merchant = uri.getQueryParameter("pa");
            if (merchant == null || merchant.trim().isEmpty() || merchant.length() > 256) {
                fail(cb, "INVALID_LINK", "Merchant UPI ID missing in the payment link.");
                return;
            }
            final String currency = uri.getQueryParameter("cu");
            // A missing or empty cu passes, and INR is accepted in any letter case.
            if (currency != null && !currency.isEmpty() && !"INR".equalsIgnoreCase(currency)) {
                fail(cb, "INVALID_CURRENCY", "Only INR UPI payments are supported.");
                return;
            }
            final String actualAmount = uri.getQueryParameter("am");
            // BigDecimal.compareTo ignores scale, so am=10.0 matches an expected 10.00 while 10.01
            // does not; a missing am fails whenever an amount was expected.
            if (!expectedAmount.isEmpty() && (actualAmount == null || actualAmount.isEmpty()
                || new BigDecimal(actualAmount).compareTo(new BigDecimal(expectedAmount)) != 0)) {
                fail(cb, "AMOUNT_MISMATCH", "Payment amount differs from the order. Please use the original QR checkout.");
                return;
            }
            final String target;
            if ("gpay".equals(app)) target = GPAY;
            else if ("paytm".equals(app)) target = PAYTM;
            else if ("auto".equals(app)) target = packageName;
            else {
                fail(cb, "INVALID_APP", "Unsupported payment app.");
                return;
            }
            if (packageName != null && target != null && !packageName.equals(target)) {
                fail(cb, "INVALID_APP", "Payment app link did not match the selected app.");
                return;
            }
            final Intent primaryIntent = new Intent(Intent.ACTION_VIEW, uri);
            // BROWSABLE limits resolution to activities that accept links launched from a browser.
            primaryIntent.addCategory(Intent.CATEGORY_BROWSABLE);
            // With a null target the system may show a chooser among every installed handler of
            // the URI.
            if (target != null) primaryIntent.setPackage(target);
            final Intent compatibilityIntent = compatibilityUri == null ? null
                : new Intent(Intent.ACTION_VIEW, compatibilityUri);
            if (compatibilityIntent != null) {
                compatibilityIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                compatibilityIntent.setPackage(PAYTM);
            }
            final Activity activity = cordova.getActivity();
            activity.runOnUiThread(() -> {
                try {
                    try {
                        activity.startActivity(primaryIntent);
                    } catch (final ActivityNotFoundException primaryMissing) {
                        // Without a fallback the original exception is rethrown to reach
                        // APP_NOT_INSTALLED; a failing fallback lands there too.
                        if (compatibilityIntent == null) throw primaryMissing;
                        activity.startActivity(compatibilityIntent);
                    }
                    final JSONObject result = new JSONObject();
                    result.put("launched", true);
                    // Launching proves nothing about payment, so the page must verify the outcome
                    // elsewhere.
                    result.put("paymentVerified", false);
                    result.put("app", app);
                    cb.success(result);
                } catch (final ActivityNotFoundException missing) {
                    fail(cb, "APP_NOT_INSTALLED", "Selected UPI app is not installed or cannot handle this payment link.");
                } catch (final SecurityException blocked) {
                    fail(cb, "APP_BLOCKED", "Android blocked the payment app launch.");
                } catch (final JSONException ignored) {
                    fail(cb, "UPI_LAUNCH_FAILED", "Could not confirm UPI app launch.");
                } catch (final Exception ignored) {
                    fail(cb, "UPI_LAUNCH_FAILED", "Could not open the selected UPI app.");
                }
            });
        } catch (final Exception ignored) {
            fail(cb, "INVALID_LINK", "Invalid payment link. Try QR payment instead.");
        }
    }

    /**
     * Validates a PNG data URL as a QR image, stores it in the app cache and shares it
     * through a FileProvider URI with the system share sheet.
     */
    private void shareGPayQr(final String dataUrl, final CallbackContext cb) {
        try {
            Activity activity = cordova.getActivity();
            // The cap applies to the base64 text: 5,242,880 characters decode to at most 3,932,160
            // bytes, below the decoded cap checked next.
            if (dataUrl == null || !dataUrl.startsWith("data:image/png;base64,")
                || dataUrl.length() > 5242880) {
                fail(cb, "QR_INVALID", "Unable to share payment QR. Please try again.");
                return;
            }
            final byte[] png = Base64.decode(
                dataUrl.substring("data:image/png;base64,".length()), Base64.DEFAULT);
            // Needs at least 64 bytes and a fixed eight-byte signature at the start before any
            // image decoding is attempted.
            if (png.length < 64 || png.length > 4194304
                || (png[0] & 255) != 137 || png[1] != 80 || png[2] != 78 || png[3] != 71
                || png[4] != 13 || png[5] != 10 || (png[6] & 255) != 26 || png[7] != 10) {
                fail(cb, "QR_INVALID", "Unable to share payment QR. Please try again.");
                return;
            }
            final Bitmap qr = BitmapFactory.decodeByteArray(png, 0, png.length);
            // A null bitmap means the bytes are not a decodable image; the 120-pixel minimum and
            // pixel test reject tiny or blank pictures.
            if (qr == null || qr.getWidth() < 120 || qr.getHeight() < 120 || !qrPixelsLookReal(qr)) {
                fail(cb, "QR_INVALID", "QR image could not be generated. Please try again.");
                return;
            }
            // The bitmap served only for validation; the original bytes, not a re-encoding, are
            // written to the file.
            qr.recycle();

            final File dir = new File(activity.getCacheDir(), "payment_share");
            if (!dir.isDirectory() && !dir.mkdirs()) {
                fail(cb, "FILE_CREATE_FAILED", "Unable to share payment QR. Please try again.");
                return;
            }
            // One fixed file name, overwritten on each call since append is false, so the cache
            // holds at most one shared QR.
            final File file = new File(dir, "payment_qr.png");
            try (FileOutputStream output = new FileOutputStream(file, false)) {
                output.write(png);
                output.flush();
            }
            // The authority must match a FileProvider declared as the package name plus
            // .fileprovider covering this cache folder, otherwise getUriForFile throws and
            // GPAY_SHARE_FAILED is reported.
            final Uri uri = FileProvider.getUriForFile(
                activity, activity.getPackageName() + ".fileprovider", file);
            final Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("image/png");
            send.putExtra(Intent.EXTRA_STREAM, uri);
            // The read grant is set on both the send intent and the chooser, and the URI is also
            // put in ClipData, so the app picked in the chooser can open the file.
            send.setClipData(ClipData.newRawUri("SolnoLor QR", uri));
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            final Intent chooser = Intent.createChooser(send, "Share payment QR");
            chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.runOnUiThread(() -> {
                try {
                    activity.startActivity(chooser);
                    final JSONObject result = new JSONObject();
                    result.put("launched", true);
                    result.put("paymentVerified", false);
                    result.put("method", "qr_image_share_sheet");
                    cb.success(result);
                } catch (final Exception ignored) {
                    fail(cb, "QR_SHARE_FAILED", "Unable to share payment QR. Please try again.");
                }
            });
        } catch (final Exception ignored) {
            // Also catches invalid base64, which Base64.decode reports by throwing, and file write
            // errors.
            fail(cb, "GPAY_SHARE_FAILED", "Unable to share payment QR. Please try again.");
        }
    }

    /**
     * Captures the QR area reported by the page from the InAppBrowser web view, using
     * PixelCopy where available and drawing the web view otherwise.
     */
    private void captureVisibleQr(final JSONObject rect, final CallbackContext cb) {
        if (rect == null) {
            fail(cb, "QR_RECT_MISSING", "QR code not found on payment page.");
            return;
        }
        // Missing or non-numeric keys default to -1, which the range checks below reject.
        final double x = rect.optDouble("left", -1), y = rect.optDouble("top", -1);
        final double w = rect.optDouble("width", -1), h = rect.optDouble("height", -1);
        final double pageW = rect.optDouble("viewportWidth", -1);
        final double pageH = rect.optDouble("viewportHeight", -1);
        // Values are page coordinates: each side at least 135, viewport at least 200, width over
        // height between 0.65 and 1.45, and the box inside the viewport with one unit of slack for
        // rounding. E.g. left 300 and width 200 in a 500-wide viewport pass, because 500 is not
        // above 501.
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(w)
            || !Double.isFinite(h) || !Double.isFinite(pageW) || !Double.isFinite(pageH)
            || x < 0 || y < 0 || w < 135 || h < 135 || pageW < 200 || pageH < 200
            || w / h < 0.65 || w / h > 1.45 || w > pageW || h > pageH
            || x + w > pageW + 1.0 || y + h > pageH + 1.0) {
            fail(cb, "QR_RECT_INVALID", "QR code not found on payment page.");
            return;
        }
        cordova.getActivity().runOnUiThread(() -> {
            try {
                // The exact class name is checked before reflecting into that plugin's private
                // fields, whose names are fixed strings.
                final CordovaPlugin plugin = webView.getPluginManager().getPlugin("InAppBrowser");
                if (plugin == null || !"org.apache.cordova.inappbrowser.InAppBrowser"
                    .equals(plugin.getClass().getName())) {
                    fail(cb, "IAB_UNAVAILABLE", "QR code not found on payment page.");
                    return;
                }
                // A missing field throws and ends in QR_CAPTURE_FAILED through the outer catch.
                final Field field = plugin.getClass().getDeclaredField("inAppWebView");
                field.setAccessible(true);
                final WebView browser = (WebView) field.get(plugin);
                if (browser == null || !browser.isShown() || browser.getWidth() < 200
                    || browser.getHeight() < 200) {
                    fail(cb, "QR_VIEW_UNAVAILABLE", "QR code not found on payment page.");
                    return;
                }
                // Only capture from the gateway or the trusted checkout page.
                final Uri pageUri = Uri.parse(browser.getUrl() == null ? "" : browser.getUrl());
                final String pageHost = pageUri.getHost() == null
                    ? "" : pageUri.getHost().toLowerCase(Locale.ROOT);
                final String pagePath = pageUri.getPath() == null ? "" : pageUri.getPath();
                // Any path on the hard-coded gateway domain or its subdomains is accepted, but the
                // stored checkout host only at the process.php path; an empty stored host never
                // matches.
                final boolean trustedPage = "https".equalsIgnoreCase(pageUri.getScheme())
                    && ("wegateway.in".equals(pageHost) || pageHost.endsWith(".wegateway.in")
                        || (trustedCheckoutHost.equals(pageHost)
                            && !trustedCheckoutHost.isEmpty()
                            && "/Wegatway/process.php".equals(pagePath)));
                if (!trustedPage) {
                    fail(cb, "UNTRUSTED_QR_SOURCE", "QR code not found on payment page.");
                    return;
                }
                // Scales map page coordinates to view pixels: a 1080-pixel view showing a 360-wide
                // viewport gives 3.0, so left 40 with width 280 becomes pixels 120 to 960.
                final float scaleX = (float) (browser.getWidth() / pageW);
                final float scaleY = (float) (browser.getHeight() / pageH);
                // Edges are clamped to the view bounds, and the size check below is applied after
                // clamping.
                final int left = Math.max(0, Math.round((float) x * scaleX));
                final int top = Math.max(0, Math.round((float) y * scaleY));
                final int right = Math.min(browser.getWidth(), Math.round((float) (x + w) * scaleX));
                final int bottom = Math.min(browser.getHeight(), Math.round((float) (y + h) * scaleY));
                if (right - left < 120 || bottom - top < 120) {
                    fail(cb, "QR_TOO_SMALL", "QR code not found on payment page.");
                    return;
                }
                final Bitmap crop = Bitmap.createBitmap(
                    right - left, bottom - top, Bitmap.Config.ARGB_8888);
                // The dialog window is only needed for PixelCopy; when it is missing or hidden,
                // the web view is drawn instead.
                Window window = null;
                try {
                    final Field dialogField = plugin.getClass().getDeclaredField("dialog");
                    dialogField.setAccessible(true);
                    final Dialog dialog = (Dialog) dialogField.get(plugin);
                    if (dialog != null && dialog.isShowing()) window = dialog.getWindow();
                } catch (final Exception ignored) {
                    // Without the dialog window the web view is drawn directly.
                }
                final Rect webRect = new Rect(left, top, right, bottom);
                // PixelCopy from a Window requires API 26, so older devices always use the drawing
                // path.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && window != null) {
                    final int[] windowPosition = new int[2];
                    // PixelCopy takes window coordinates, so the source is shifted by the view's
                    // offset in its window; webRect stays view-relative for the drawing fallback.
                    browser.getLocationInWindow(windowPosition);
                    final Rect source = new Rect(webRect);
                    source.offset(windowPosition[0], windowPosition[1]);
                    try {
                        // The callback runs on the main looper; a failed copy or a crop that fails
                        // the pixel test falls back to drawing the web view.
                        PixelCopy.request(window, source, crop, result -> {
                            if (result == PixelCopy.SUCCESS && qrPixelsLookReal(crop)) {
                                finishQrScreenshot(crop, cb);
                            } else captureFromWebView(browser, webRect, cb);
                        }, new Handler(Looper.getMainLooper()));
                    } catch (final Exception ignored) {
                        // If the request itself throws, the drawing path is used instead.
                        captureFromWebView(browser, webRect, cb);
                    }
                } else captureFromWebView(browser, webRect, cb);
            } catch (final Exception ignored) {
                fail(cb, "QR_CAPTURE_FAILED", "QR code not found on payment page.");
            }
        });
    }

    /**
     * Must run on the UI thread, as both callers do; translating by minus the crop origin makes
     * the view's point at the crop's top-left land at the bitmap's origin, so only the QR region
     * is drawn.
     */
    private void captureFromWebView(final WebView browser, final Rect rect, final CallbackContext cb) {
        try {
            final Bitmap bitmap = Bitmap.createBitmap(
                rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(bitmap);
            canvas.translate(-rect.left, -rect.top);
            browser.draw(canvas);
            finishQrScreenshot(bitmap, cb);
        } catch (final Exception ignored) {
            fail(cb, "QR_CAPTURE_FAILED", "QR code not found on payment page.");
        }
    }

    private void finishQrScreenshot(final Bitmap bitmap, final CallbackContext cb) {
        // Validation and PNG encoding move to the pool; the bitmap is turned into the same data
        // URL form the page would send, so shareGPayQr validates both sources in one place.
        cordova.getThreadPool().execute(() -> {
            try {
                final int width = bitmap.getWidth();
                final int height = bitmap.getHeight();
                // Repeated here because a crop from the drawing path has not been tested yet.
                if (width < 120 || height < 120 || !qrPixelsLookReal(bitmap)) {
                    fail(cb, "QR_EMPTY", "QR image could not be generated. Please try again.");
                    return;
                }
                final ByteArrayOutputStream output = new ByteArrayOutputStream();
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) {
                    fail(cb, "QR_ENCODE_FAILED", "Unable to convert QR to PNG.");
                    return;
                }
                final byte[] png = output.toByteArray();
                // Matches the decoded-size cap in shareGPayQr; the resulting data URL must still
                // fit that method's 5,242,880-character limit.
                if (png.length > 4_194_304) {
                    fail(cb, "QR_TOO_LARGE", "QR image was too large. Please try again.");
                    return;
                }
                final String dataUrl = "data:image/png;base64,"
                    + Base64.encodeToString(png, Base64.NO_WRAP);
                // Called directly on this pool thread, since shareGPayQr does its own UI hop.
                shareGPayQr(dataUrl, cb);
            } catch (final Exception ignored) {
                fail(cb, "QR_ENCODE_FAILED", "Unable to share payment QR. Please try again.");
            }
        });
    }

    /** Samples a 48x48 grid and requires enough dark, light and colourless pixels for a QR code. */
    private boolean qrPixelsLookReal(final Bitmap bitmap) {
        // Takes 48 × 48 = 2304 samples. A sample can be dark and gray, or light and gray, but
        // never dark and light. Passing needs more than 90 dark, more than 360 light and more than
        // 0.65 × 2304 = 1497.6 gray samples, so at least 1498.
        int dark = 0, light = 0, gray = 0, sampled = 0;
        for (int yIndex = 0; yIndex < 48; yIndex++) {
            for (int xIndex = 0; xIndex < 48; xIndex++) {
                // Steps by width / 48 with integer division, e.g. a 120-pixel image at xIndex 47
                // samples pixel 117; min keeps the index inside the bitmap.
                final int px = Math.min(bitmap.getWidth() - 1,
                    bitmap.getWidth() * xIndex / 48);
                final int py = Math.min(bitmap.getHeight() - 1,
                    bitmap.getHeight() * yIndex / 48);
                final int color = bitmap.getPixel(px, py);
                final int r = Color.red(color), g = Color.green(color), b = Color.blue(color);
                // Weighted luminance on 0 to 255 using the common 299/587/114 weights; values from
                // 100 to 175 count as neither dark nor light.
                final int luminance = (r * 299 + g * 587 + b * 114) / 1000;
                if (luminance < 100) dark++;
                if (luminance > 175) light++;
                // A channel spread under 45 counts as nearly colourless, whatever the brightness.
                if (Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b)) < 45) gray++;
                sampled++;
            }
        }
        return dark > 90 && light > 360 && gray > sampled * 0.65;
    }

    private static boolean validPayUri(final Uri uri) {
        final String scheme = uri.getScheme();
        if (scheme == null) return false;
        final String lowerScheme = scheme.toLowerCase(Locale.ROOT);
        final String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
        final String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.ROOT);
        if ("upi".equals(lowerScheme)) return "pay".equals(host);
        if ("gpay".equals(lowerScheme) || "tez".equals(lowerScheme)) {
            return "upi".equals(host) && "/pay".equals(path);
        }
        if ("paytmmp".equals(lowerScheme)) {
            return "pay".equals(host) || ("upi".equals(host) && "/pay".equals(path));
        }
        if ("paytm".equals(lowerScheme)) {
            return "upi".equals(host) && "/pay".equals(path);
        }
        return false;
    }

    /**
     * The page receives an object with code and message and can branch on the code; cb.error is
     * called even if building the object failed.
     */
    private static void fail(final CallbackContext cb, final String code, final String message) {
        final JSONObject error = new JSONObject();
        try {
            error.put("code", code);
            error.put("message", message);
        } catch (final JSONException ignored) {
            // The two required property names are literals and cannot throw.
        }
        cb.error(error);
    }
}
