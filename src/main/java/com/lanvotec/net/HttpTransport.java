/*
 * Sends a KTNetRequest through Apache HttpClient and returns the whole response body as raw bytes
 * in a KTNetResponse. loadResponse chooses GET or POST from the request's method code and gets a
 * client from createHttpClient. For POST it attaches a body from createRequestEntity and a
 * matching Content-Type header, then copies every request header onto the HTTP request. The body
 * is read to its end in memory, and the client's connection manager is shut down in finally
 * whatever the outcome. Any exception is logged and turned into an empty KTNetResponse instead of
 * being thrown.
 */
package com.lanvotec.net;

import com.lanvotec.net.multipart.ByteArrayPart;
import com.lanvotec.net.multipart.FormFilePart;
import com.lanvotec.net.multipart.FormPart;
import com.lanvotec.net.multipart.MultipartBody;
import com.lanvotec.net.multipart.StringFormPart;
import com.lanvotec.util.KTLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

/**
 * NetConnector built on Apache HttpClient. Each loadResponse call builds its own client, so nothing
 * carries over between requests.
 */
public class HttpTransport implements NetConnector {

    /**
     * When KTLog logging is on, this turns on full java.util.logging output for the HttpClient
     * wire and header loggers. It also sets system properties that make commons-logging use
     * SimpleLog at debug level with timestamps; these settings apply to the whole process.
     */
    HttpTransport() {
        if (KTLog.isLogOn()) {
            Logger.getLogger("org.apache.http.wire").setLevel(Level.ALL);
            Logger.getLogger("org.apache.http.headers").setLevel(Level.ALL);

            System.setProperty("org.apache.commons.logging.Log",
                    "org.apache.commons.logging.impl.SimpleLog");
            System.setProperty("org.apache.commons.logging.simplelog.showdatetime", "true");
            System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.http", "debug");
            System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.http.wire",
                    "debug");
        }
    }

    /**
     * Builds an HTTP/1.1 client with a UTF-8 content charset, mapping http to port 80 and https to
     * port 443 under a SingleClientConnManager. If any step throws, it logs the error and falls
     * back to a DefaultHttpClient with default settings.
     */
    private HttpClient createHttpClient(KTNetRequest netRequest) {
        try {
            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            HttpParams httpParams = new BasicHttpParams();
            org.apache.http.params.HttpProtocolParams.setVersion(httpParams,
                    org.apache.http.HttpVersion.HTTP_1_1);
            org.apache.http.params.HttpProtocolParams.setContentCharset(httpParams, "UTF-8");

            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https", sf, 443));

            ClientConnectionManager ccm = new SingleClientConnManager(httpParams, schemeRegistry);
            return new DefaultHttpClient(ccm, httpParams);
        } catch (Exception e) {
            KTLog.d("KTNetConnectorApache", "", e);
            return new DefaultHttpClient();
        }
    }

    /**
     * Returns null when the request has neither parameters nor files, so the POST goes out with no
     * body. Multipart requests become a MultipartBody with one part per parameter followed by one
     * per file. Otherwise the query string is sent as a StringEntity, which is where
     * UnsupportedEncodingException can come from.
     */
    private HttpEntity createRequestEntity(KTNetRequest netRequest)
            throws UnsupportedEncodingException {
        Set<String> paramNames = netRequest.getParameterNames();
        Set<String> files = netRequest.getFileNames();
        if ((paramNames == null || paramNames.isEmpty())
                && (files == null || files.isEmpty())) {
            return null;
        }
        if (netRequest.needPostAsMultiPart()) {
            // The part array holds the parameter count plus the file count; for example, 2
            // parameters and 1 file give 3 slots.
            int size = 0;
            if (paramNames != null) {
                size += paramNames.isEmpty() ? 0 : paramNames.size();
            }

            if (files != null) {
                size += files.isEmpty() ? 0 : files.size();
            }

            FormPart[] parts = new FormPart[size];
            int pos = 0;
            if (paramNames != null) {
                Iterator<String> it = paramNames.iterator();
                while (it.hasNext()) {
                    String key = it.next();
                    Object value = netRequest.getParameter(key);
                    // Each parameter value is sent as its toString text.
                    parts[pos] = new StringFormPart(key, value.toString());
                    pos++;
                }
            }
            if (files != null) {
                Iterator<String> it = files.iterator();
                while (it.hasNext()) {
                    String key = it.next();
                    Object fileObj = netRequest.getFile(key);
                    // A byte[] value is sent as an in-memory part with file name "f". Any other
                    // value is cast to String and used as a filesystem path.
                    if (fileObj instanceof byte[]) {
                        parts[pos] = new FormFilePart(key, new ByteArrayPart("f",
                                (byte[]) fileObj));
                        pos++;
                    } else {
                        try {
                            parts[pos] = new FormFilePart(key, new File((String) fileObj));
                            pos++;
                        } catch (FileNotFoundException e) {
                            KTLog.d("KTNetConnectorApache", "", e);
                        }
                    }
                }
            }
            return new MultipartBody(parts);
        } else {
            return new StringEntity(netRequest.getQueryString());
        }
    }

    @Override
    public KTNetResponse loadResponse(KTNetRequest netRequest) {
        HttpClient client = null;
        try {
            // Method code 1 means POST and any other value means GET. POST uses the bare mURL
            // because the parameters travel in the body, while GET uses buildFullURL.
            boolean isPost = netRequest.getHttpMethod() == 1;
            String url = isPost ? netRequest.mURL : netRequest.buildFullURL();
            HttpRequestBase httpRequest = isPost ? new HttpPost(url) : new HttpGet(url);
            client = createHttpClient(netRequest);

            if (KTLog.isLogOn()) {
                String method = isPost ? "[post]" : "[get]";
                KTLog.v("KTNetConnectorApache", method + url);
                if (isPost)
                    KTLog.v("KTNetConnectorApache", method + netRequest.getQueryString());
            }

            if (isPost) {
                HttpPost post = (HttpPost) httpRequest;
                HttpEntity httpEntity = createRequestEntity(netRequest);
                if (httpEntity != null) {
                    post.setEntity(httpEntity);
                }
                // A multipart post needs the Content-Type carrying the boundary, taken from the
                // MultipartBody itself; every other post is labelled form-urlencoded. The header
                // is stored on netRequest so the loop below applies it along with the caller's own
                // headers.
                if (netRequest.needPostAsMultiPart() && httpEntity != null) {
                    netRequest.addHttpHeader("Content-Type", ((MultipartBody) httpEntity)
                            .getContentType().getValue());
                } else {
                    netRequest.addHttpHeader("Content-Type", "application/x-www-form-urlencoded");
                }
            }

            Set<String> headerNames = netRequest.getHttpHeaderNames();
            if (headerNames != null) {
                // setHeader replaces any earlier header with the same name, so each name ends up
                // with one value.
                Iterator<String> keys = headerNames.iterator();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = netRequest.getHttpHeader(key);
                    httpRequest.setHeader(key, value);
                }
            }

            if (httpRequest != null && httpRequest.getURI() != null) {

            }
            // Connect and read timeouts of 30 seconds each are set on the client's params just
            // before the request runs.
            client.getParams().setParameter("http.connection.timeout", 30000); // milliseconds
            client.getParams().setParameter("http.socket.timeout", 30000); // milliseconds
            HttpResponse response = client.execute(httpRequest);
            response.getStatusLine().getStatusCode();
            InputStream input = response.getEntity().getContent();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // available() only hints at how many bytes are buffered, so the buffer size is capped
            // at 2048 and also set to 2048 when it reports 0. For example, 500 gives a 500-byte
            // buffer and 10000 gives 2048.
            int bufSize = input.available();
            if (bufSize == 0 || bufSize > 2048) {
                bufSize = 2048;
            }
            byte[] buf = new byte[bufSize];
            // Reads until the end of the stream and appends each chunk to bos, so the whole body
            // is held in memory.
            while (true) {
                int bytesRead = input.read(buf);
                if (bytesRead == -1) {
                    break;
                } else {
                    bos.write(buf, 0, bytesRead);
                }
            }
            input.close();
            byte[] data = bos.toByteArray();
            bos.close();

            KTNetResponse netResponse = new KTNetResponse();
            netResponse.setRawData(data);
            return netResponse;
        } catch (Exception e) {
            KTLog.d("KTNetConnectorApache", "", e);
        } finally {
            // Shutting down the connection manager releases the connection after both success and
            // failure.
            if (client != null) {
                client.getConnectionManager().shutdown();
            }
        }
        // Reached only after an exception; the caller gets a response with no raw data set.
        return new KTNetResponse();
    }
}
