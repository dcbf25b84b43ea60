// Stand-in for Cordova's CordovaWebView: only what the plugin calls.
package org.apache.cordova;

public interface CordovaWebView {
    PluginManager getPluginManager();
}
