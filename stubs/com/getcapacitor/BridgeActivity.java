// Stand-in for the bridge library's BridgeActivity, which no registry here serves in a form that
// runs: an android.app.Activity that, when created, makes the Bridge, shows its WebView as the
// content and loads the app's URL.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

public class BridgeActivity extends Activity {
    private Bridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bridge = new Bridge(this);
        setContentView(bridge.getWebView());
        bridge.load();
    }

    public Bridge getBridge() {
        return bridge;
    }
}
