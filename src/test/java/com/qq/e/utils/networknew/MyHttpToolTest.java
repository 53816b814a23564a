/*
 * Tests MyHttpTool's request building against a real HTTP server on the loopback interface, run
 * under Robolectric. startServer opens a fresh server for each test, and stopServer closes it. The
 * server records the last exchange and its body and answers "reply to " plus the method. It sends
 * the long text for /long and status 500 for /fail. Each test builds a request and hands it to
 * enqueue, which waits for the callback by idling the main looper. The test then checks what the
 * server saw, what the callback got, and on which thread it arrived.
 */
package com.qq.e.utils.networknew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.qq.e.utils.networknew.bean.Callback;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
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

    /**
     * 3000 copies of one CJK character, 9000 bytes in UTF-8, so the reply to /long checks that a
     * large multi-byte body comes back whole.
     */
    private static final String LONG_TEXT = new String(new char[3000]).replace('\0', '汉');

    private HttpServer server;
    private String root;
    private String url;
    /** What the server received. */
    private volatile HttpExchange received;
    /**
     * Written on the server's thread and read on the test thread, hence volatile. The body is
     * stored before the exchange, so once the exchange is set its body is visible too.
     */
    private volatile String receivedBody;

    /** What the callback got, and whether on the main thread. */
    private Object result;
    private boolean onMainThread;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into root, so tests never
        // clash over a fixed port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            receivedBody = read(exchange.getRequestBody());
            received = exchange;
            String path = exchange.getRequestURI().getPath();
            // Any path other than /long gets an echo of the method, which tests compare with the
            // callback's result to show the body reached onSucceed.
            String reply = path.equals("/long") ? LONG_TEXT : "reply to " + exchange.getRequestMethod();
            byte[] answer = reply.getBytes(StandardCharsets.UTF_8);
            // The length sent is the byte count, not the character count, since non-ASCII replies
            // take several bytes per character.
            exchange.sendResponseHeaders(path.equals("/fail") ? 500 : 200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        root = "http://127.0.0.1:" + server.getAddress().getPort();
        url = root + "/api";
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
        // The callback is expected on the main looper, which Robolectric runs only when idled, so
        // this polls every 10 ms for up to 10 seconds until result is set. Tests that enqueue
        // twice reset result to null first, or the loop would end at once.
        for (long end = System.currentTimeMillis() + 10000; result == null && System.currentTimeMillis() < end; Thread.sleep(10))
            shadowOf(Looper.getMainLooper()).idle();
    }

    private void done(Object got) {
        result = got;
        // Recorded so tests can assert that the callback was delivered on the main thread.
        onMainThread = Looper.myLooper() == Looper.getMainLooper();
    }

    @Test
    public void getSendsParametersAndHeader() throws Exception {
        enqueue(MyHttpTool.build().url(url).get().addParamMap("a", "1").addParamMap("b", "x").addParamMap("c", "x y&z=ü").addHeaderParamMap("X-Token", "t42"));

        assertEquals("GET", received.getRequestMethod());
        // Parameters are form-encoded in the order they were added. In "x y&z=ü" the space becomes
        // +, & becomes %26, = becomes %3D and ü becomes its two UTF-8 bytes %C3%BC.
        assertEquals("/api?a=1&b=x&c=x+y%26z%3D%C3%BC", received.getRequestURI().toString());
        assertEquals("t42", received.getRequestHeaders().getFirst("X-Token"));
        assertEquals("reply to GET", result);
        assertTrue(onMainThread);
    }

    @Test
    public void postSendsFormBody() throws Exception {
        enqueue(MyHttpTool.build().url(url).post().setContentType("application/x-www-form-urlencoded").addParamMap("a", "1").addParamMap("b", "x y&z=ü"));

        assertEquals("POST", received.getRequestMethod());
        assertEquals("application/x-www-form-urlencoded", received.getRequestHeaders().getFirst("Content-Type"));
        assertEquals("a=1&b=x+y%26z%3D%C3%BC", receivedBody);
        assertEquals("reply to POST", result);
        assertTrue(onMainThread);
    }

    @Test
    public void postSendsAnEmptyParameterString() throws Exception {
        // An empty parameter string still makes a POST, with an empty body, rather than a failure.
        enqueue(MyHttpTool.build().url(url).post().addParamStr(""));

        assertEquals("", receivedBody);
        assertEquals("reply to POST", result);
    }

    @Test
    public void postSendsJsonBodyByDefault() throws Exception {
        // With no content type set, map parameters go out as a JSON object with one string member
        // per entry.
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
        // A URL without a scheme fails before any connection, and the MalformedURLException itself
        // reaches onFailed on the main thread.
        enqueue(MyHttpTool.build().url("no scheme").get());

        assertTrue(result instanceof MalformedURLException);
        assertTrue(onMainThread);
    }

    @Test
    public void postFailuresReachOnFailed() throws Exception {
        // A 500 status reports an exception whose message is ServerException, for map and string
        // parameters alike.
        enqueue(MyHttpTool.build().url(root + "/fail").post().addParamMap("a", "1"));
        assertEquals("ServerException", ((Exception) result).getMessage());

        result = null;
        enqueue(MyHttpTool.build().url(root + "/fail").post().addParamStr("a=1"));
        assertEquals("ServerException", ((Exception) result).getMessage());

        result = null;
        // Map parameters under a content type that is neither form nor JSON are expected to end in
        // a JSONException.
        enqueue(MyHttpTool.build().url(url).post().setContentType("text/plain").addParamMap("a", "1"));
        assertTrue(result instanceof JSONException);
        assertTrue(onMainThread);
    }

    @Test
    public void nonAsciiTextArrivesAndReturnsIntact() throws Exception {
        enqueue(MyHttpTool.build().url(url).post().addParamMap("name", "张三").addParamMap("city", "München"));
        JSONObject json = new JSONObject(receivedBody);
        assertEquals("张三", json.getString("name"));
        assertEquals("München", json.getString("city"));

        result = null;
        enqueue(MyHttpTool.build().url(root + "/long").get());
        assertEquals(LONG_TEXT, result);
    }
}
