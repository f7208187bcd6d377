package com.valdavel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String MAIN_URL = "https://service.example/";
    static final String OFFLINE_URL = "file:///android_asset/offline.html";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private WebViewClient client;
    private WebChromeClient chrome;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
        client = shadowOf(webView).getWebViewClient();
        chrome = shadowOf(webView).getWebChromeClient();
    }

    @Test
    public void startShowsTheBridgeWebViewWithTheMainUrlAndSettings() {
        assertSame(webView, content().getChildAt(0));
        assertEquals(MAIN_URL, shadowOf(webView).getLastLoadedUrl());
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
        assertTrue(settings.getAllowFileAccess());
        assertTrue(CookieManager.getInstance().acceptCookie());
    }

    @Test
    public void networkErrorShowsTheOfflinePageOnceAndOtherErrorsDoNot() {
        client.onReceivedError(webView, WebViewClient.ERROR_BAD_URL, "bad url", MAIN_URL);
        assertEquals(MAIN_URL, shadowOf(webView).getLastLoadedUrl());

        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", MAIN_URL);
        assertEquals(OFFLINE_URL, shadowOf(webView).getLastLoadedUrl());

        WebView again = new WebView(activity);
        client.onReceivedError(again, WebViewClient.ERROR_CONNECT, "no connection", MAIN_URL);
        assertNull(shadowOf(again).getLastLoadedUrl());
    }

    @Test
    public void watchdogShowsTheOfflinePageOnlyForALoadThatHangs() {
        client.onPageStarted(webView, MAIN_URL, null);
        client.onPageFinished(webView, MAIN_URL);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(MAIN_URL, shadowOf(webView).getLastLoadedUrl());

        client.onPageStarted(webView, MAIN_URL, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertEquals(MAIN_URL, shadowOf(webView).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(OFFLINE_URL, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void networkReturnReloadsTheMainUrlOnlyFromTheOfflinePage() {
        ConnectivityManager.NetworkCallback callback = networkCallbacks().get(0);
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", MAIN_URL);
        client.onPageFinished(webView, OFFLINE_URL);

        callback.onAvailable(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MAIN_URL, shadowOf(webView).getLastLoadedUrl());

        client.onPageFinished(webView, MAIN_URL);
        callback.onAvailable(null);
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
    }

    @Test
    public void tlsErrorsAreCancelled() {
        List<String> answers = new ArrayList<>();
        SslErrorHandler handler = new SslErrorHandler() {
            @Override public void proceed() { answers.add("proceed"); }
            @Override public void cancel() { answers.add("cancel"); }
        };
        client.onReceivedSslError(webView, handler, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, MAIN_URL));
        assertEquals(List.of("cancel"), answers);
    }

    @Test
    public void linksStayInTheWebViewAndPopupsAreBlocked() {
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://elsewhere.example/page"));
        assertFalse(chrome.onCreateWindow(webView, false, true, Message.obtain()));
    }

    @Test
    public void fullscreenCoversTheContentUntilLeftOrBackAndRefusesASecondRequest() {
        View decor = activity.getWindow().getDecorView();
        for (boolean viaBack : new boolean[] {false, true}) {
            View video = new View(activity);
            List<String> hidden = new ArrayList<>();
            chrome.onShowCustomView(video, () -> hidden.add("video"));
            assertSame(video, content().getChildAt(1));
            assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
            assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);

            chrome.onShowCustomView(new View(activity), () -> hidden.add("second"));
            assertEquals(List.of("second"), hidden);
            assertEquals(2, content().getChildCount());

            if (viaBack) {
                activity.onBackPressed();
            } else {
                chrome.onHideCustomView();
            }
            assertEquals(List.of("second", "video"), hidden);
            assertEquals(1, content().getChildCount());
            assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, decor.getSystemUiVisibility());
        }
        assertEquals(0, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backGoesBackInHistoryElseLeavesTheApp() {
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fileInputOpensThePickerAndHandsBackThePickedFiles() {
        Uri first = Uri.parse("content://docs/1");
        Uri second = Uri.parse("content://docs/2");

        List<Uri[]> several = new ArrayList<>();
        Intent picker = openPicker(several::add, FileChooserParams.MODE_OPEN_MULTIPLE, "image/png", "image/jpeg");
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("image/*", picker.getType());
        assertArrayEquals(new String[] {"image/png", "image/jpeg"}, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        ClipData clip = ClipData.newRawUri("files", first);
        clip.addItem(new ClipData.Item(second));
        Intent picked = new Intent();
        picked.setClipData(clip);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, picked);
        assertEquals(1, several.size());
        assertArrayEquals(new Uri[] {first, second}, several.get(0));

        List<Uri[]> one = new ArrayList<>();
        picker = openPicker(one::add, FileChooserParams.MODE_OPEN, "application/pdf");
        assertEquals("*/*", picker.getType());
        assertArrayEquals(new String[] {"application/pdf"}, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertFalse(picker.hasExtra(Intent.EXTRA_ALLOW_MULTIPLE));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(first));
        assertArrayEquals(new Uri[] {first}, one.get(0));

        List<Uri[]> cancelled = new ArrayList<>();
        picker = openPicker(cancelled::add, FileChooserParams.MODE_OPEN, "");
        assertEquals("*/*", picker.getType());
        assertFalse(picker.hasExtra(Intent.EXTRA_MIME_TYPES));
        picker = openPicker(cancelled::add, FileChooserParams.MODE_OPEN, "*/*");
        assertFalse(picker.hasExtra(Intent.EXTRA_MIME_TYPES));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertEquals(2, cancelled.size());
        assertNull(cancelled.get(0));
        assertNull(cancelled.get(1));
    }

    @Test
    public void geolocationIsGrantedToTheAppOriginOnlyWithoutRetaining() {
        List<Object> answer = new ArrayList<>();
        for (String asking : new String[] {"https://service.example/", "https://elsewhere.example/"}) {
            chrome.onGeolocationPermissionsShowPrompt(asking,
                (origin, allow, retain) -> answer.addAll(List.of(origin, allow, retain)));
        }
        assertEquals(List.of("https://service.example/", true, false, "https://elsewhere.example/", false, false), answer);
    }

    @Test
    public void downloadsReachDownloadManagerOnlyForSafeUnprotectedHttpUrls() {
        String url = "https://cdn.example/reports/summary.pdf";
        CookieManager.getInstance().setCookie(url, "session=abc");
        DownloadListener listener = shadowOf(webView).getDownloadListener();
        listener.onDownloadStart(url, "agent", "attachment; filename=\"summary.pdf\"", "application/pdf", 10);

        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals(Uri.parse(url), request.getUri());
        assertEquals("summary.pdf", request.getTitle());
        assertEquals("application/pdf", request.getMimeType());
        assertTrue(request.getDestination().getPath().endsWith("/Download/summary.pdf"));
        assertTrue(request.getRequestHeaders().toString().contains("Cookie session=abc"));

        for (String refused : new String[] {
                "https://user:secret@cdn.example/a.pdf",
                "ftp://cdn.example/a.pdf",
                "https://service.example/files/a.pdf"}) {
            listener.onDownloadStart(refused, "agent", "", "application/pdf", 10);
        }
        assertEquals(1, downloads.getRequestCount());
    }

    @Test
    public void leavingTheActivityEndsFullscreenAndUnregistersTheNetworkCallback() {
        assertEquals(1, networkCallbacks().size());
        List<String> hidden = new ArrayList<>();
        chrome.onShowCustomView(new View(activity), () -> hidden.add("video"));

        controller.pause().stop().destroy();
        assertEquals(List.of("video"), hidden);
        assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, activity.getWindow().getDecorView().getSystemUiVisibility());
        assertTrue(networkCallbacks().isEmpty());
    }

    private FrameLayout content() {
        return activity.findViewById(android.R.id.content);
    }

    private List<ConnectivityManager.NetworkCallback> networkCallbacks() {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return new ArrayList<>(shadowOf(manager).getNetworkCallbacks());
    }

    private Intent openPicker(ValueCallback<Uri[]> callback, int mode, String... acceptTypes) {
        assertTrue(chrome.onShowFileChooser(webView, callback, new FileChooserParams() {
            @Override public int getMode() { return mode; }
            @Override public String[] getAcceptTypes() { return acceptTypes; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        }));
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1001, started.requestCode);
        return started.intent;
    }
}
