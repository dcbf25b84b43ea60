// Stand-in for Cordova's CallbackContext. In a Cordova app the result travels back to the
// page's callbacks; here the host's side receives it by overriding success and error.
package org.apache.cordova;

import org.json.JSONObject;

public class CallbackContext {
    public void success(final JSONObject message) {
    }

    public void error(final JSONObject message) {
    }
}
