// Stand-in for the bridge library's Bridge, which no registry here serves in a form that runs:
// only the members MainActivity calls. It makes the WebView and loads the app's URL, read from the
// setting src/main/assets/capacitor.config.json (server.url).
package com.getcapacitor;

import android.app.Activity;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class Bridge {
    static final String CONFIG_ASSET = "capacitor.config.json";

    private final WebView webView;
    private final String serverUrl;

    Bridge(Activity activity) {
        serverUrl = readServerUrl(activity);
        webView = new WebView(activity);
    }

    void load() {
        webView.loadUrl(serverUrl);
    }

    public WebView getWebView() {
        return webView;
    }

    /** The URL the bridge loads. */
    public String getAppUrl() {
        return serverUrl;
    }

    private static String readServerUrl(Activity activity) {
        try (InputStream in = activity.getAssets().open(CONFIG_ASSET)) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                .getJSONObject("server").getString("url");
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot read server.url from " + CONFIG_ASSET, e);
        }
    }
}
