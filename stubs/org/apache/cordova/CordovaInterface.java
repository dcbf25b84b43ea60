// Stand-in for Cordova's CordovaInterface: only what the plugin calls. The real one returns
// AppCompatActivity from getActivity(), which cannot be created under Robolectric here.
package org.apache.cordova;

import android.app.Activity;

import java.util.concurrent.ExecutorService;

public interface CordovaInterface {
    Activity getActivity();

    ExecutorService getThreadPool();
}
