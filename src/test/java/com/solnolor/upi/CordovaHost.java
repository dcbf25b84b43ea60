package com.solnolor.upi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import androidx.core.content.FileProvider;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

/** Cordova's part under Robolectric: the activity, a thread pool and the plugin manager. */
final class CordovaHost implements CordovaInterface, CordovaWebView {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final ExecutorService threadPool = Executors.newCachedThreadPool();
    final PluginManager pluginManager = new PluginManager(this, this);

    /** What reached the page: ok tells the success callback from the error callback. */
    static final class Result {
        volatile boolean done;
        volatile boolean ok;
        volatile JSONObject message;
        boolean handled;
    }

    CordovaHost() throws ReflectiveOperationException {
        // FileProvider keeps each authority's folders for the life of the process, while
        // Robolectric gives every test new ones.
        final Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        pluginManager.addService("AJFUpiIntent", "com.solnolor.upi.AJFUpiIntent");
        pluginManager.addService("InAppBrowser", "org.apache.cordova.inappbrowser.InAppBrowser");
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public ExecutorService getThreadPool() {
        return threadPool;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    /**
     * Opens a page in the InAppBrowser and stands in for its renderer, which Robolectric lacks:
     * the web view gets its window's frame and shows the given image at its top left.
     */
    void openPage(final String url, final Bitmap pixels) throws Exception {
        exec("InAppBrowser", "open", new JSONArray().put(url).toString());
        final CordovaPlugin browser = pluginManager.getPlugin("InAppBrowser");
        final Field field = browser.getClass().getDeclaredField("inAppWebView");
        field.setAccessible(true);
        final WebView view = (WebView) field.get(browser);
        final BitmapDrawable page = new BitmapDrawable(activity.getResources(), pixels);
        page.setGravity(Gravity.TOP | Gravity.LEFT);
        view.setBackground(page);
        view.setRight(view.getRootView().getWidth());
        view.setBottom(view.getRootView().getHeight());
    }

    /** Installs an app with one activity that opens VIEW links of the given scheme. */
    void installApp(final String packageName, final String scheme) {
        final ComponentName activityName = new ComponentName(packageName, packageName + ".View");
        final IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme(scheme);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(activityName);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(activityName, filter);
    }

    /** Runs one action the way cordova.exec does and waits for its callback. */
    Result exec(final String service, final String action, final String args) throws Exception {
        final Result result = new Result();
        final CallbackContext callback = new CallbackContext() {
            @Override
            public void success(final JSONObject message) {
                result.message = message;
                result.ok = true;
                result.done = true;
            }

            @Override
            public void error(final JSONObject message) {
                result.message = message;
                result.done = true;
            }
        };
        result.handled = pluginManager.getPlugin(service).execute(action, new JSONArray(args), callback);
        for (int i = 0; i < 500 && result.handled && !result.done; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            threadPool.awaitTermination(10, TimeUnit.MILLISECONDS);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return result;
    }
}
