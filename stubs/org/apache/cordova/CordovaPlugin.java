// Stand-in for Cordova's CordovaPlugin: the fields the plugin manager fills and execute().
package org.apache.cordova;

import org.json.JSONArray;
import org.json.JSONException;

public class CordovaPlugin {
    public CordovaWebView webView;
    public CordovaInterface cordova;

    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext)
            throws JSONException {
        return false;
    }
}
