// Stand-in for Cordova's PluginManager: services registered by class name, each plugin created
// once on first use and handed the cordova interface and the web view.
package org.apache.cordova;

import java.util.HashMap;
import java.util.Map;

public class PluginManager {
    private final CordovaWebView app;
    private final CordovaInterface ctx;
    private final Map<String, String> classNames = new HashMap<>();
    private final Map<String, CordovaPlugin> plugins = new HashMap<>();

    public PluginManager(final CordovaWebView cordovaWebView, final CordovaInterface cordova) {
        this.app = cordovaWebView;
        this.ctx = cordova;
    }

    public void addService(final String service, final String className) {
        classNames.put(service, className);
    }

    public synchronized CordovaPlugin getPlugin(final String service) {
        CordovaPlugin plugin = plugins.get(service);
        final String className = classNames.get(service);
        if (plugin == null && className != null) {
            try {
                plugin = (CordovaPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
            } catch (final ReflectiveOperationException e) {
                throw new RuntimeException("Error adding plugin " + className + ".", e);
            }
            // Only these fields are set; Cordova's own PluginManager also runs the plugin's
            // initialize hook, which this stub never calls.
            plugin.cordova = ctx;
            plugin.webView = app;
            plugins.put(service, plugin);
        }
        return plugin;
    }
}
