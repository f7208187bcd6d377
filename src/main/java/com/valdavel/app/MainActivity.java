package com.valdavel.app;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.getcapacitor.BridgeActivity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BridgeActivity {
    private static final String TAG = "ValdaVelWebView";

    // Local error page shown when the main page cannot be loaded.
    private static final String OFFLINE_URL = "file:///android_asset/offline.html";

    // Watchdog: if onPageFinished has not fired within this window the
    // load is considered hung and the offline page is shown instead.
    private static final long WATCHDOG_TIMEOUT_MS = 30_000L;

    private long pageStartTime = 0;
    private static final String CRASH_REPORT_URL =
        "https://service.example/api/client-logs/batch";
    private static final int CRASH_REPORT_TIMEOUT_MS = 4000;

    // The URL the WebView is configured to load; reloaded when connectivity
    // returns while the offline page is shown.
    private String mainUrl = null;
    private boolean showingOffline = false;

    // Held so onDestroy() can unregister the callback.
    private ConnectivityManager.NetworkCallback networkCallback = null;
    private ConnectivityManager connectivityManager = null;

    // The installed crash handler, so a recreated activity does not chain another one.
    private static Thread.UncaughtExceptionHandler crashHandler = null;

    // Custom view and callback of an active HTML5 fullscreen request.
    private View fullscreenView = null;
    private WebChromeClient.CustomViewCallback fullscreenCallback = null;

    /* ------------------------------------------------------------------
     * Native crash reporter.
     *
     * Uncaught Java exceptions are serialised to the client-log batch
     * schema and posted to the server, then handed to the previous default
     * handler so the OS still records the crash. Sending is best-effort:
     * failures are only logged.
     * ------------------------------------------------------------------ */
    private void installCrashHandler() {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        if (previous != null && previous == crashHandler) return;
        crashHandler = (thread, throwable) -> {
            try {
                reportNativeCrash(throwable);
            } catch (Exception ignored) {
                // The crash handler must not throw; the process is already going down.
            }
            if (previous != null) {
                previous.uncaughtException(thread, throwable);
            }
        };
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
    }

    private static void reportNativeCrash(Throwable throwable) {
        final String message = throwable.getClass().getName() + (throwable.getMessage() != null ? ": " + throwable.getMessage() : "");
        final String stackTrace = Log.getStackTraceString(throwable);
        // Truncate stack trace to 8000 chars.
        final String truncated = stackTrace.length() > 8000 ? stackTrace.substring(0, 8000) : stackTrace;
        final String body = buildCrashPayload(message, truncated);

        // Network call on a dedicated thread, waited for at most the timeout.
        Thread reporter = new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(CRASH_REPORT_URL);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(CRASH_REPORT_TIMEOUT_MS);
                conn.setReadTimeout(CRASH_REPORT_TIMEOUT_MS);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
                Log.e(TAG, "[crash] reported status=" + conn.getResponseCode());
            } catch (Exception networkFailure) {
                Log.e(TAG, "[crash] report_failed message=" + networkFailure.getMessage());
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        });
        reporter.start();
        try {
            reporter.join(CRASH_REPORT_TIMEOUT_MS);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    private static String buildCrashPayload(String message, String stackTrace) {
        try {
            JSONObject log = new JSONObject();
            log.put("eventId", UUID.randomUUID().toString());
            log.put("logType", "error");
            log.put("level", "critical");
            log.put("message", message);
            log.put("stackTrace", stackTrace);
            log.put("source", "capacitor-android");
            log.put("occurredAt", isoTimestamp());
            log.put("metadata", new JSONObject().put("nativeCrash", true));

            JSONObject context = new JSONObject();
            context.put("sessionId", "native-crash");

            JSONObject payload = new JSONObject();
            payload.put("logs", new JSONArray().put(log));
            payload.put("context", context);

            return payload.toString();
        } catch (Exception buildFailure) {
            // Minimal fallback payload.
            Log.e(TAG, "[crash] payload_build_failed message=" + buildFailure.getMessage());
            return "{\"logs\":[],\"context\":{\"sessionId\":\"native-crash\"}}";
        }
    }

    private static String isoTimestamp() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Install the uncaught-exception handler right after super.onCreate.
        installCrashHandler();

        WebView webView = getBridge().getWebView();
        if (webView == null) {
            Log.w(TAG, "[webview] bridge_webview_null");
            return;
        }

        // Capture the URL the bridge will load, used for reloading after offline.
        String appUrl = getBridge().getAppUrl();
        mainUrl = appUrl != null ? appUrl : webView.getUrl();
        Log.i(TAG, "[webview] main_url=" + mainUrl);

        WebSettings settings = webView.getSettings();

        // WebView settings
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setMediaPlaybackRequiresUserGesture(true);

        // Accept first- and third-party cookies in the WebView.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, true);
        cookieManager.flush();

        // Watchdog: re-armed on every onPageStarted and disarmed on
        // onPageFinished / onReceivedError. If it fires, the offline page
        // is shown.
        final Handler watchdogHandler = new Handler(getMainLooper());
        final Runnable watchdogRunnable = () -> {
            Log.w(TAG, "[webview] watchdog_timeout showing_offline");
            if (mainUrl != null && !showingOffline) {
                webView.stopLoading();
                webView.loadUrl(OFFLINE_URL);
                showingOffline = true;
            }
        };

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d(TAG, "[webview] should_override url=" + url);
                if (url != null && url.startsWith("com.valdavel.app://")) {
                    return true;
                }
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.i(TAG, "[webview] page_started url=" + url);
                pageStartTime = System.currentTimeMillis();
                // Re-arm watchdog on every navigation except the offline page.
                watchdogHandler.removeCallbacks(watchdogRunnable);
                if (mainUrl != null && url != null && !url.startsWith(OFFLINE_URL)) {
                    watchdogHandler.postDelayed(watchdogRunnable, WATCHDOG_TIMEOUT_MS);
                }
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                long elapsed = System.currentTimeMillis() - pageStartTime;
                Log.i(TAG, "[webview] page_finished url=" + url + " duration=" + elapsed + "ms");
                watchdogHandler.removeCallbacks(watchdogRunnable);
                if (url != null && url.startsWith(OFFLINE_URL)) {
                    showingOffline = true;
                } else {
                    showingOffline = false;
                }
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.e(TAG, "[webview] received_error code=" + errorCode + " description=" + description + " url=" + failingUrl);
                if (isNetworkError(errorCode) && !showingOffline) {
                    watchdogHandler.removeCallbacks(watchdogRunnable);
                    Log.w(TAG, "[webview] received_error showing_offline");
                    view.stopLoading();
                    view.loadUrl(OFFLINE_URL);
                    showingOffline = true;
                }
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Always reject SSL errors.
                Log.e(TAG, "[webview] ssl_error url=" + error.getUrl() + " ssl_canceled=true (release)");
                handler.cancel();
            }
        });

        // Blocks popup windows, routes HTML5 fullscreen requests into a
        // fullscreen takeover and handles file chooser / geolocation prompts.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                Log.w(TAG, "[webview] popup_blocked");
                return false;
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                enterFullscreen(view, callback);
            }

            @Override
            public void onHideCustomView() {
                exitFullscreen();
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                Log.d(TAG, "[webview] file_chooser_open acceptTypes=" + Arrays.toString(fileChooserParams.getAcceptTypes()));

                // Cancel any existing callback
                if (fileUploadCallback != null) {
                    fileUploadCallback.onReceiveValue(null);
                }
                fileUploadCallback = filePathCallback;

                try {
                    // Use ACTION_OPEN_DOCUMENT (Storage Access Framework)
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("*/*");

                    // Pass accept types if specified
                    String[] acceptTypes = fileChooserParams.getAcceptTypes();
                    if (acceptTypes != null && acceptTypes.length > 0 && !acceptTypes[0].isEmpty() && !acceptTypes[0].equals("*/*")) {
                        intent.putExtra(Intent.EXTRA_MIME_TYPES, acceptTypes);
                        // Narrow the main type to images when the first type is an image
                        if (acceptTypes[0].startsWith("image/")) {
                            intent.setType("image/*");
                        }
                    }

                    // Support multiple file selection
                    if (fileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
                        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    }

                    startActivityForResult(intent, 1001);
                    return true;
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, "[webview] file_chooser_no_activity message=" + e.getMessage());
                    fileUploadCallback.onReceiveValue(null);
                    fileUploadCallback = null;
                    return false;
                }
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Grant geolocation to the app's own origin only, without retaining the grant
                callback.invoke(origin, isAppOrigin(origin), false);
            }
        });

        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        // Downloads: only http/https URLs without userinfo are handed to the
        // DownloadManager; protected internal file URLs are blocked.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                try {
                    Uri parsed = Uri.parse(url);
                    if (!isSafeHttpUri(parsed)) {
                        Log.w(TAG, "[webview] download_blocked url=" + url);
                        return;
                    }
                    if (isProtectedInternalFileUrl(url)) {
                        Log.w(TAG, "[webview] download_blocked_protected url=" + url);
                        return;
                    }
                    String filename = URLUtil.guessFileName(url, contentDisposition, mimeType);
                    DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    DownloadManager.Request request = new DownloadManager.Request(parsed);
                    request.setTitle(filename);
                    request.setDescription("Downloading...");
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
                    request.setAllowedOverMetered(true);
                    request.setAllowedOverRoaming(true);
                    request.setMimeType(mimeType);
                    // Carry over the WebView's cookies for the download request.
                    String cookies = CookieManager.getInstance().getCookie(url);
                    if (cookies != null && !cookies.isEmpty()) {
                        request.addRequestHeader("Cookie", cookies);
                    }
                    dm.enqueue(request);
                } catch (Exception e) {
                    Log.w(TAG, "[webview] download_failed url=" + url + " message=" + e.getMessage());
                }
            }
        });

        // Reload the main URL automatically when connectivity returns.
        registerNetworkCallback();

        Log.i(TAG, "[webview] settings_applied js=" + settings.getJavaScriptEnabled() + " dom_storage=" + settings.getDomStorageEnabled() + " db_storage=" + settings.getDatabaseEnabled() + " mixed_content=NEVER_ALLOW cookies=" + cookieManager.acceptCookie() + " third_party_cookies=" + cookieManager.acceptThirdPartyCookies(webView) + " file_access=" + settings.getAllowFileAccess() + " debug=false");
    }

    private boolean isSafeHttpUri(Uri uri) {
        if (uri == null) return false;
        String scheme = uri.getScheme();
        if (scheme == null) return false;
        // Only http(s) schemes are allowed.
        if (!("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))) {
            return false;
        }
        // Reject URIs with userinfo.
        if (uri.getUserInfo() != null) return false;
        // Require an explicit host.
        return uri.getHost() != null;
    }

    // The app's own origin: the scheme, host and port of the main URL.
    private boolean isAppOrigin(String origin) {
        if (origin == null || mainUrl == null) return false;
        Uri asking = Uri.parse(origin);
        Uri app = Uri.parse(mainUrl);
        return app.getScheme() != null && app.getScheme().equalsIgnoreCase(asking.getScheme())
            && app.getHost() != null && app.getHost().equalsIgnoreCase(asking.getHost())
            && app.getPort() == asking.getPort();
    }

    // Protected /files/* URLs on the app's own host are not downloaded.
    private boolean isProtectedInternalFileUrl(String url) {
        try {
            Uri parsed = Uri.parse(url);
            String scheme = parsed.getScheme();
            if (!("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))) return false;
            if (parsed.getUserInfo() != null) return false;
            if (!"service.example".equalsIgnoreCase(parsed.getHost())) return false;
            String path = parsed.getPath();
            return path != null && path.startsWith("/files/");
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Registers with ConnectivityManager so the main URL is reloaded as soon
     * as the device regains connectivity while the offline page is shown.
     */
    private void registerNetworkCallback() {
        try {
            connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                Log.w(TAG, "[network] connectivity_manager_null");
                return;
            }
            NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    Log.i(TAG, "[network] online showing_offline=" + showingOffline);
                    WebView webView = getBridge().getWebView();
                    if (webView == null || !showingOffline || mainUrl == null) return;
                    // Hop to the UI thread before touching the WebView.
                    webView.post(() -> {
                        Log.i(TAG, "[network] reloading_main_url=" + mainUrl);
                        showingOffline = false;
                        webView.loadUrl(mainUrl);
                    });
                }
            };
            connectivityManager.registerNetworkCallback(request, networkCallback);
            Log.i(TAG, "[network] callback_registered");
        } catch (Exception e) {
            Log.e(TAG, "[network] callback_register_failed message=" + e.getMessage());
        }
    }

    private static boolean isNetworkError(int errorCode) {
        return errorCode == WebViewClient.ERROR_HOST_LOOKUP
            || errorCode == WebViewClient.ERROR_TIMEOUT
            || errorCode == WebViewClient.ERROR_CONNECT
            || errorCode == WebViewClient.ERROR_IO
            || errorCode == WebViewClient.ERROR_UNKNOWN;
    }

    /* ------------------------------------------------------------------
     * HTML5 fullscreen takeover.
     *
     * On enter the custom view is added full-size to the Activity content
     * root and immersive mode is turned on. On exit the view is removed,
     * immersive mode is turned off and onCustomViewHidden is called.
     * ------------------------------------------------------------------ */
    private void enterFullscreen(View view, WebChromeClient.CustomViewCallback cb) {
        if (fullscreenView != null) {
            // Already in fullscreen; reject the new request.
            cb.onCustomViewHidden();
            return;
        }
        FrameLayout contentRoot = findViewById(android.R.id.content);
        if (contentRoot == null) {
            Log.w(TAG, "[webview] fullscreen_no_root");
            cb.onCustomViewHidden();
            return;
        }
        fullscreenView = view;
        fullscreenCallback = cb;
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        );
        contentRoot.addView(view, lp);
        applyImmersive(true);
        Log.i(TAG, "[webview] fullscreen_show");
    }

    private void exitFullscreen() {
        if (fullscreenView == null) return;
        FrameLayout contentRoot = findViewById(android.R.id.content);
        if (contentRoot != null) {
            contentRoot.removeView(fullscreenView);
        }
        fullscreenView = null;
        applyImmersive(false);
        WebChromeClient.CustomViewCallback cb = fullscreenCallback;
        fullscreenCallback = null;
        if (cb != null) {
            cb.onCustomViewHidden();
        }
        Log.i(TAG, "[webview] fullscreen_hide");
    }

    private void applyImmersive(boolean enabled) {
        View decorView = getWindow().getDecorView();
        if (enabled) {
            // Sticky immersive mode: system bars hidden, transient reveals auto-hide.
            decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
            );
        } else {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        // Leave fullscreen and unregister the network callback before the
        // bridge is torn down.
        exitFullscreen();
        try {
            if (connectivityManager != null && networkCallback != null) {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            }
        } catch (Exception e) {
            Log.w(TAG, "[network] callback_unregister_failed message=" + e.getMessage());
        }
        super.onDestroy();
    }

    /**
     * Back exits HTML5 fullscreen if active, otherwise navigates back in the
     * WebView history, and falls back to super when there is no history.
     */
    @Override
    public void onBackPressed() {
        if (fullscreenView != null) {
            Log.d(TAG, "[webview] back_press fullscreen_active hiding");
            exitFullscreen();
            return;
        }
        WebView webView = getBridge().getWebView();
        if (webView != null && webView.canGoBack()) {
            Log.d(TAG, "[webview] back_press can_go_back=true navigating_back");
            webView.goBack();
            return;
        }
        Log.d(TAG, "[webview] back_press can_go_back=false exiting_app");
        super.onBackPressed();
    }

    // Holds the active file chooser callback between picker launch and result.
    private ValueCallback<Uri[]> fileUploadCallback;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1001) {
            Log.d(TAG, "[webview] file_chooser_result resultCode=" + resultCode + " data=" + (data != null ? data.toString() : "null"));
            Uri[] results = null;
            if (resultCode == RESULT_OK && data != null) {
                // Try clipData first (multiple files), then data (single file)
                if (data.getClipData() != null) {
                    int count = data.getClipData().getItemCount();
                    results = new Uri[count];
                    for (int i = 0; i < count; i++) {
                        results[i] = data.getClipData().getItemAt(i).getUri();
                    }
                } else if (data.getData() != null) {
                    results = new Uri[] { data.getData() };
                } else {
                    // Fallback: let the WebView parse the result
                    results = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
                }
            }
            if (fileUploadCallback != null) {
                Log.d(TAG, "[webview] file_chooser_results count=" + (results != null ? results.length : 0));
                fileUploadCallback.onReceiveValue(results);
                fileUploadCallback = null;
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
