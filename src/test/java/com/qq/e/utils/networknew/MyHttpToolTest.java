package com.qq.e.utils.networknew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.qq.e.utils.networknew.bean.Callback;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class MyHttpToolTest {

    private HttpServer server;
    private String url;
    /** What the server received. */
    private volatile HttpExchange received;
    private volatile String receivedBody;

    /** What the callback got, and whether on the main thread. */
    private Object result;
    private boolean onMainThread;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            receivedBody = read(exchange.getRequestBody());
            received = exchange;
            byte[] answer = ("reply to " + exchange.getRequestMethod()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1; )
            out.write(buf, 0, n);
        return out.toString("UTF-8");
    }

    /** Enqueues the request and idles the main looper until the callback has run. */
    private void enqueue(MyHttpTool tool) throws InterruptedException {
        tool.enqueue(new Callback<String>() {
            @Override
            public void onSucceed(String body) {
                done(body);
            }

            @Override
            public void onFailed(Throwable t) {
                done(t);
            }
        });
        for (long end = System.currentTimeMillis() + 10000; result == null && System.currentTimeMillis() < end; Thread.sleep(10))
            shadowOf(Looper.getMainLooper()).idle();
    }

    private void done(Object got) {
        result = got;
        onMainThread = Looper.myLooper() == Looper.getMainLooper();
    }

    @Test
    public void getSendsParametersAndHeader() throws Exception {
        enqueue(MyHttpTool.build().url(url).get().addParamMap("a", "1").addParamMap("b", "x").addHeaderParamMap("X-Token", "t42"));

        assertEquals("GET", received.getRequestMethod());
        assertEquals("/api?a=1&b=x", received.getRequestURI().toString());
        assertEquals("t42", received.getRequestHeaders().getFirst("X-Token"));
        assertEquals("reply to GET", result);
        assertTrue(onMainThread);
    }

    @Test
    public void postSendsFormBody() throws Exception {
        enqueue(MyHttpTool.build().url(url).post().setContentType("application/x-www-form-urlencoded").addParamMap("a", "1").addParamMap("b", "x"));

        assertEquals("POST", received.getRequestMethod());
        assertEquals("application/x-www-form-urlencoded", received.getRequestHeaders().getFirst("Content-Type"));
        assertEquals("a=1&b=x", receivedBody);
        assertEquals("reply to POST", result);
        assertTrue(onMainThread);
    }

    @Test
    public void postSendsJsonBodyByDefault() throws Exception {
        enqueue(MyHttpTool.build().url(url).post().addParamMap("a", "1").addParamMap("b", "x"));

        assertEquals("POST", received.getRequestMethod());
        assertEquals("application/json", received.getRequestHeaders().getFirst("Content-Type"));
        JSONObject json = new JSONObject(receivedBody);
        assertEquals(2, json.length());
        assertEquals("1", json.getString("a"));
        assertEquals("x", json.getString("b"));
        assertEquals("reply to POST", result);
    }

    @Test
    public void badUrlReachesOnFailed() throws Exception {
        enqueue(MyHttpTool.build().url("no scheme").get());

        assertTrue(result instanceof MalformedURLException);
        assertTrue(onMainThread);
    }
}
