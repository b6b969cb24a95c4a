/*
 * Sends KTNetRequest objects through KTNetDefaultDispatcher to an HttpServer on loopback, started
 * fresh on a free port for each test and stopped after it. The /echo handler answers with the
 * request method and raw query as JSON. The /upload handler stores the Content-Type and the body
 * in volatile fields for the test thread. request() builds a request with the JSON parser and a
 * model parser, and its listener stores the outcome in result. send() dispatches and then idles
 * the main looper until result is set.
 */
package com.lanvotec.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanvotec.Waits;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Random;

/** KTNetRequest through KTNetDefaultDispatcher and HttpTransport to a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class KTNetDefaultDispatcherTest {
    private HttpServer server;
    private String base;
    /**
     * Volatile because the server's handler thread writes these and the test thread reads them.
     */
    private volatile byte[] uploadBody;
    private volatile String uploadType;
    /**
     * Holds {success, successObj, failureError}; JUnit makes a new instance per test, so it starts
     * null each time and send() can wait on it.
     */
    private Object[] result;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, and a backlog of 0 uses the default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/echo", exchange -> {
            String q = exchange.getRequestURI().getRawQuery();
            // The raw query keeps its URL encoding, so "x y" arrives as "x+y"; with no query at
            // all it prints as the text null.
            reply(exchange, "{\"method\":\"" + exchange.getRequestMethod() + "\",\"query\":\"" + q + "\"}");
        });
        server.createContext("/upload", exchange -> {
            uploadType = exchange.getRequestHeaders().getFirst("Content-Type");
            uploadBody = readAll(exchange.getRequestBody());
            reply(exchange, "{\"received\":" + uploadBody.length + "}");
        });
        server.start();
        // The real port is read after start, because 0 was only a request for any free port.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static void reply(com.sun.net.httpserver.HttpExchange exchange, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes("UTF-8");
        // The length is known up front, so the reply is sent with a fixed Content-Length.
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream os = exchange.getResponseBody();
        os.write(bytes);
        os.close();
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        // Reads until end of stream, so the whole multipart body is kept however many reads it
        // takes.
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Success is a parsed JSON object; the model is that object, or "failed". */
    private KTNetRequest request(String url) {
        KTNetRequest req = new KTNetRequest();
        req.setURL(url);
        req.setMIMEDataParser(KTNetJSONParser.getInstance());
        req.setModelParser(new KTNetModelParser() {
            public boolean checkSuccess(KTNetRequest r, KTNetResponse response, Object data) {
                // Only parsed JSON objects count as success; when nothing usable comes back, as
                // with the closed port below, the failure model "failed" is used.
                return data instanceof JSONObject;
            }

            public Object parseSuccessModel(KTNetRequest r, KTNetResponse response, Object data) {
                return data;
            }

            public Object parseFailureModel(KTNetRequest r, KTNetResponse response, Object data) {
                return "failed";
            }
        });
        req.addListener(new KTNetRequestListener() {
            public void onNetRequestComplete(KTNetRequest r, boolean success, Object successObj, Object failureError) {
                result = new Object[] {success, successObj, failureError};
            }
        });
        return req;
    }

    private void send(KTNetRequest req) throws Exception {
        // dispatchRequest must accept the request; the reply then arrives asynchronously, hence
        // the wait.
        assertTrue(new KTNetDefaultDispatcher().dispatchRequest(req));
        Waits.until(() -> result != null);
    }

    @Test
    public void getReachesListenerWithParsedJson() throws Exception {
        KTNetRequest req = request(base + "/echo?a=1");
        // The added parameter is joined to the query already in the URL with "&", and the space is
        // form-encoded: the server sees "a=1&b=x+y".
        req.addParameter("b", "x y");
        send(req);
        assertEquals(true, result[0]);
        JSONObject json = (JSONObject) result[1];
        assertEquals("GET", json.getString("method"));
        assertEquals("a=1&b=x+y", json.getString("query"));
        assertTrue(req.isFinished());
    }

    @Test
    public void anEmptyParameterObjectAddsNothing() throws Exception {
        KTNetRequest req = request(base + "/echo?a=1");
        // An empty JSON object must leave the URL as it was, with no stray "&": the query stays
        // "a=1".
        req.addParameters(new JSONObject());
        send(req);
        assertEquals(true, result[0]);
        assertEquals("a=1", ((JSONObject) result[1]).getString("query"));
    }

    @Test
    public void multipartUploadArrivesWhole() throws Exception {
        // Random bytes from a fixed seed give the same 50,000-byte file each run, and any text
        // re-encoding of it would change bytes.
        byte[] file = new byte[50000];
        new Random(7).nextBytes(file);
        KTNetRequest req = request(base + "/upload");
        req.setHttpMethod(KTNetRequest.HTTPMETHOD_POST);
        req.addParameter("name", "avatar");
        req.addFile("headdata", file);
        send(req);
        assertEquals(true, result[0]);
        assertEquals(uploadBody.length, ((JSONObject) result[1]).getInt("received"));

        assertTrue(uploadType, uploadType.startsWith("multipart/form-data; boundary="));
        // The boundary parameter follows the first '='; inside the body each delimiter is "--"
        // plus the boundary.
        String boundary = "--" + uploadType.substring(uploadType.indexOf('=') + 1);
        // ISO-8859-1 maps each byte to one char, so indices in this string equal byte offsets in
        // uploadBody, and start and end can slice the raw bytes below.
        String body = new String(uploadBody, "ISO-8859-1");
        // The text part must carry its value with a UTF-8 text/plain header, followed by CRLF and
        // the next delimiter.
        assertTrue(body.contains("name=\"name\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\navatar\r\n" + boundary));
        String head = "name=\"headdata\"; filename=\"f\"\r\nContent-Type: application/octet-stream\r\n\r\n";
        int start = body.indexOf(head) + head.length();
        // The file's bytes end just before the CRLF that precedes the closing delimiter
        // "--boundary--".
        int end = body.indexOf("\r\n" + boundary + "--\r\n", start);
        assertTrue(body.endsWith(boundary + "--\r\n"));
        assertArrayEquals(file, Arrays.copyOfRange(uploadBody, start, end));
    }

    @Test
    public void unreachableServerReachesListenerAsFailure() throws Exception {
        // Binding and then closing yields a loopback port with no listener, so the connection is
        // refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        int port = closed.getLocalPort();
        closed.close();
        send(request("http://127.0.0.1:" + port + "/echo"));
        assertFalse((Boolean) result[0]);
        // On failure the success object is null and the failure slot holds the model parser's
        // "failed".
        assertNull(result[1]);
        assertEquals("failed", result[2]);
    }
}
