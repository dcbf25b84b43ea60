// Stand-in for the InAppBrowser plugin: its "open" action shows a dialog holding a web view and
// loads the URL into it. The UPI plugin reads the fields inAppWebView and dialog.
package org.apache.cordova.inappbrowser;

import android.app.Dialog;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InAppBrowser extends CordovaPlugin {
    private WebView inAppWebView;
    private Dialog dialog;

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext)
            throws JSONException {
        if (!"open".equals(action)) return false;
        final String url = args.getString(0);
        cordova.getActivity().runOnUiThread(() -> {
            dialog = new Dialog(cordova.getActivity(), android.R.style.Theme_NoTitleBar);
            inAppWebView = new WebView(cordova.getActivity());
            dialog.setContentView(inAppWebView);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            inAppWebView.loadUrl(url);
            dialog.show();
            try {
                callbackContext.success(new JSONObject().put("type", "loadstop").put("url", url));
            } catch (final JSONException ignored) {
                // Both names are literals.
            }
        });
        return true;
    }
}
