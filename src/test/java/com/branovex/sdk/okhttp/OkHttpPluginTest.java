/*
 * Checks that, with the OkHttp plugin registered, the player's HTTP requests go through the given
 * OkHttpClient and carry the opened bundle's query parameters, extra headers and the SDK user
 * agent. Before each test a loopback server records every request's raw query and headers and
 * answers every path with the clip.mp4 test resource. After each test the server is stopped and
 * the global HTTP data source builder and the licence gate are reset, so the plugin does not leak
 * into other tests.
 */
package com.branovex.sdk.okhttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.branovex.android.LicenceGate;
import com.branovex.android.PlayerSDK;
import com.branovex.android.network.DefaultHttpDataSourceBuilder;
import com.branovex.android.network.UserAgent;
import com.branovex.android.player.PlayerController;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = LicenceGate.Libraries.class,
        instrumentedPackages = "com.branovex.android")
public class OkHttpPluginTest {

    /**
     * Synchronised, because the server adds entries on its own threads while the test thread reads
     * them.
     */
    private final List<String> queries = Collections.synchronizedList(new ArrayList<String>());
    private final List<Headers> headers = Collections.synchronizedList(new ArrayList<Headers>());
    private HttpServer server;

    @Before
    public void serve() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The raw query is recorded undecoded, so the check below sees exactly what went
                // over the wire.
                queries.add(exchange.getRequestURI().getRawQuery());
                headers.add(exchange.getRequestHeaders());
                byte[] body;
                // The same file is served whatever path is requested.
                try (InputStream in = getClass().getResourceAsStream("/playback/clip.mp4")) {
                    body = in.readAllBytes();
                }
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
        // The plugin replaces this static builder when it is registered, so the default one is put
        // back here.
        PlayerSDK.HTTP_DATASOURCE_BUILDER = new DefaultHttpDataSourceBuilder();
        LicenceGate.close();
    }

    @Test
    public void contentOpensOverOkHttpWithUserAgentQueryAndHeaders() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LicenceGate.open(context);
        final List<String> overOkHttp = Collections.synchronizedList(new ArrayList<String>());
        // A network interceptor runs only for requests that actually go out through this client,
        // so a recorded URL proves the request used OkHttp.
        PlayerSDK.register(new OkHttpPlugin(new OkHttpClient.Builder().addNetworkInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                overOkHttp.add(chain.request().url().toString());
                return chain.proceed(chain.request());
            }
        })));

        Bundle bundle = new Bundle();
        bundle.putString("INTENT_URL", "http://127.0.0.1:" + server.getAddress().getPort() + "/clip.mp4");
        Bundle query = new Bundle();
        query.putString("token", "t1");
        // Entries of this nested bundle become URL query parameters, giving token=t1 on the
        // request.
        bundle.putBundle("INTENT_QUERY_PARAMS_BUNDLE", query);
        Bundle header = new Bundle();
        header.putString("X-Session", "s1");
        // Entries of this bundle are sent as request headers.
        bundle.putBundle("INTENT_HEADER_PARAMS_BUNDLE", header);
        PlayerController controller = new PlayerController(context);
        controller.open(bundle);
        // Waits up to 200 rounds of 25 ms, about five seconds, for the first request to reach the
        // server, running main-looper tasks meanwhile.
        for (int i = 0; i < 200 && headers.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // The player is released before the assertions so it stops issuing requests.
        controller.destroy();

        assertFalse(headers.isEmpty());
        assertEquals("token=t1", queries.get(0));
        assertEquals("s1", headers.get(0).getFirst("X-Session"));
        // The expected user agent is built the same way the SDK builds it, so the test does not
        // hard-code its text.
        assertEquals(new UserAgent().toString(), headers.get(0).getFirst("User-Agent"));
        assertTrue(overOkHttp.get(0).endsWith("/clip.mp4?token=t1"));
    }
}
