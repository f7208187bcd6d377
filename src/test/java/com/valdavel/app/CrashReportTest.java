package com.valdavel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** service.example points at 127.0.0.1 (jdk.net.hosts.file) with a test certificate the JVM trusts. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
    private final List<Throwable> handedOn = new ArrayList<>();
    private Thread.UncaughtExceptionHandler original;

    @Before
    public void installPreviousHandler() {
        original = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handedOn.add(throwable));
        // Recreated as on rotation: the crash handler must not be installed twice.
        Robolectric.buildActivity(MainActivity.class).setup().recreate();
    }

    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(original);
    }

    @Test
    public void crashIsPostedAsAClientLogBatchThenHandedOn() throws Exception {
        List<String> requests = new CopyOnWriteArrayList<>();
        HttpsServer server = startServer(requests);
        IllegalStateException crash = new IllegalStateException("boom");
        try {
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        } finally {
            server.stop(0);
        }

        assertEquals(2, requests.size());
        assertEquals("POST /api/client-logs/batch", requests.get(0));
        JSONObject batch = new JSONObject(requests.get(1));
        JSONObject log = batch.getJSONArray("logs").getJSONObject(0);
        assertEquals("java.lang.IllegalStateException: boom", log.getString("message"));
        assertTrue(log.getString("stackTrace").contains("CrashReportTest"));
        assertEquals("critical", log.getString("level"));
        assertEquals("capacitor-android", log.getString("source"));
        assertTrue(log.getJSONObject("metadata").getBoolean("nativeCrash"));
        assertEquals("native-crash", batch.getJSONObject("context").getString("sessionId"));
        assertEquals(List.of(crash), handedOn);
    }

    @Test
    public void crashIsHandedOnWhenNoServerAnswers() {
        IllegalStateException crash = new IllegalStateException("boom");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertEquals(List.of(crash), handedOn);
    }

    private static HttpsServer startServer(List<String> requests) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("test.tls.store"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        // Robolectric's Conscrypt client resets the JDK's own TLS server: the server uses Conscrypt too.
        SSLContext tls = SSLContext.getInstance("TLS", "Conscrypt");
        tls.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            try (InputStream body = exchange.getRequestBody()) {
                requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
                requests.add(new String(body.readAllBytes(), StandardCharsets.UTF_8));
            }
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        return server;
    }
}
