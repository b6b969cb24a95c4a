/*
 * Describes one HTTP request and delivers its outcome. Callers set the URL, whose query pairs are
 * copied into an ordered parameter map, then add headers, parameters or files and choose GET or
 * POST; a multipart content type or any added file makes needPostAsMultiPart true. buildFullURL
 * rebuilds the URL from those parameters, and NetCacheManager uses that string as its cache key.
 * When a result arrives, dispatchResponse hands it once to the listeners on the main thread unless
 * cancel came first, then marks the request finished.
 */
package com.lanvotec.net;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.lanvotec.util.KTLog;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 该类表示一个网络请求.
 */
public class KTNetRequest {
    public static final int HTTPMETHOD_GET = 0;
    public static final int HTTPMETHOD_POST = 1;

    /**
     * Defaults to 0, so a new request is GET until set; setHttpMethod keeps it at one of the two
     * constants above.
     */
    private int httpMethod;

    /**
     * A request with a single listener keeps it in mainListener and leaves this list null; the
     * list is created only when a second, different listener arrives, and addListener never leaves
     * both in use at once.
     */
    private ArrayList<KTNetRequestListener> listeners;

    /**
     * Free-form values attached by callers, read and written only through the synchronized
     * putExtra and get*Extra methods.
     */
    private HashMap<String, Object> extras;

    private LinkedHashMap<String, String> headers;

    /**
     * Insertion-ordered, so the query string keeps the order in which names were first added; it
     * stays null until the first addParameter.
     */
    private LinkedHashMap<String, Object> parameters;

    /**
     * Holds only strings or byte arrays from the two addFile overloads; any entry makes
     * needPostAsMultiPart true.
     */
    private LinkedHashMap<String, Object> files;

    /**
     * Public, so it can be assigned without setURL; in that case its query pairs are not copied
     * into parameters, and buildFullURL drops them as soon as any parameter has been added.
     */
    public String mURL;

    private String contentType;

    private KTNetModelParser modelParser;
    private KTNetMIMEDataParser mimeDataParser;

    private KTNetRequestListener mainListener;

    /**
     * finished becomes true after the listeners have run, or at once when there are none, and
     * stays false when cancel comes before delivery.
     */
    private boolean cancelled;
    private boolean finished;

    private Class successClass, failureClass;

    private int tag;

    public void setTag(int tag) {
        this.tag = tag;
    }

    public int getTag() {
        return this.tag;
    }

    /**
     * Only sets the flag. dispatchResponse checks it both before posting and again on the main
     * thread, so a cancel that lands in between still suppresses every callback.
     */
    public void cancel() {
        RequestTracer.trace(this, "cancelFromRequest");

        this.cancelled = true;
    }

    public boolean isCancelled() {
        return this.cancelled;
    }

    public boolean isFinished() {
        return this.finished;
    }

    /**
     * 设置HTTP Method.
     * @param httpMethod
     */
    public void setHttpMethod(int httpMethod) {
        // Out-of-range codes such as 5 or -1 fall back to GET rather than being rejected.
        if (httpMethod < HTTPMETHOD_GET || httpMethod > HTTPMETHOD_POST) {
            this.httpMethod = HTTPMETHOD_GET;
        } else {
            this.httpMethod = httpMethod;
        }
    }

    /**
     * 设置HTTP Method.
     * @param httpMethod
     */
    public void setHttpMethod(String httpMethod) {
        // Matching ignores case, so "post" selects POST; null, empty and unknown names such as
        // "PUT" leave the current method unchanged.
        if (!TextUtils.isEmpty(httpMethod)) {
            String hm = httpMethod.toUpperCase();
            if (hm.equals("POST")) {
                setHttpMethod(HTTPMETHOD_POST);
            } else if (hm.equals("GET")) {
                setHttpMethod(HTTPMETHOD_GET);
            }
        }
    }

    /**
     * 获取 HTTP Method.
     * @return
     */
    public int getHttpMethod() {
        return this.httpMethod;
    }

    /**
     * 获取 HTTP Method.
     * @return
     */
    public String getHttpMethodAsString() {
        switch (httpMethod) {
            case HTTPMETHOD_GET:
                return "GET";
            case HTTPMETHOD_POST:
                return "POST";
        }

        return "GET";
    }

    /**
     * 设置Post时的内容类型.
     * @param contentType
     */
    public void setContentType(String contentType) {
        this.contentType = contentType;

        // A multipart content type forces POST; setting a different type later leaves the method
        // as POST.
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            this.setHttpMethod(KTNetRequest.HTTPMETHOD_POST);
        }
    }

    public String getContentTpye() {
        return this.contentType;
    }

    /**
     * 如果该 request 有文件内容，则需要使用 multipart form post.
     * @return
     */
    public boolean needPostAsMultiPart() {
        // explicitly expect mulitpart/form-data encoding.
        if (this.contentType != null && contentType.startsWith("multipart/form-data")) {
            return true;
        }

        // Any added file also selects multipart, even when no content type was set.
        if (this.files != null && !this.files.isEmpty()) {
            return true;
        }

        return false;
    }

    /**
     * 获取请求的 query string.
     * @return
     */
    public String getQueryString() {
        // Returns null, not an empty string, when no parameter was ever added. Values become text
        // through toString and are form-encoded as UTF-8 in insertion order, so {a: 1, b: "x y"}
        // gives "a=1&b=x+y"; files are not included.
        if (this.parameters != null) {
            final ArrayList<NameValuePair> ps = new ArrayList<NameValuePair>();

            Set<String> keys = this.parameters.keySet();
            for (String key : keys) {
                ps.add(new BasicNameValuePair(key, this.parameters.get(key).toString()));
            }

            final String query = URLEncodedUtils.format(ps, "utf-8");

            return query;
        }

        return null;
    }

    /**
     * 设置该次请求的URL地址.
     * @param url
     */
    public void setURL(String url) {
        // The URL is kept verbatim, and each pair in its query is also copied into parameters, so
        // later addParameter calls extend that query and a repeated name keeps only its last
        // value. Calling setURL again does not clear pairs taken from an earlier URL.
        this.mURL = url;

        Uri uri = Uri.parse(url);
        List<NameValuePair> ps = null;

        // A URL that java.net.URI rejects is logged and contributes no parameters, although it is
        // still stored.
        try {
            ps = URLEncodedUtils.parse(new URI(url), "utf-8");
        } catch (URISyntaxException e) {
            KTLog.d("KTNetRequest", "", e);
        }

        if (ps != null) {
            for (NameValuePair p : ps) {
                this.addParameter(p.getName(), p.getValue());
            }
        }
    }

    public String getURL() {
        return this.mURL;
    }

    /**
     * 获取完整的URL，包括parameters.
     * @return
     */
    public String buildFullURL() {
        if (this.mURL != null) {
            String query = this.getQueryString();
            if (query != null) {
                int index = this.mURL.indexOf("?");
                if (index != -1) {
                    return this.mURL.substring(0, index + 1) + query;
                }

                return this.mURL + "?" + query;
            }
        }

        return this.mURL;
    }

    /**
     * 添加参数.
     * @param obj
     */
    public void addParameters(JSONObject obj) {
        // Each value is read with optString, so numbers and booleans are stored as their text;
        // names() is null for an object with no keys, and len then falls back to 0.
        if (obj != null) {
            JSONArray names = obj.names();
            final int len = names == null ? 0 : names.length();

            for (int i = 0; i < len; i++) {
                String key = names.optString(i);
                String value = obj.optString(key);

                this.addParameter(key, value);
            }
        }
    }

    /**
     * 添加文件，例如图片等.
     * @param key
     * @param value
     */
    public void addFile(String key, String value) {
        // A null or empty key or value is ignored; a repeated key replaces the earlier file but
        // keeps its position.
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
            if (this.files == null) {
                this.files = new LinkedHashMap<String, Object>();
            }

            this.files.put(key, value);
        }
    }

    /**
     * 添加文件，例如图片等.
     * @param key
     * @param value
     */
    public void addFile(String key, byte[] value) {
        // Same rules for byte content, except that an empty array is accepted and only null is
        // ignored.
        if (!TextUtils.isEmpty(key) && value != null) {
            if (this.files == null) {
                this.files = new LinkedHashMap<String, Object>();
            }

            this.files.put(key, value);
        }
    }

    /**
     * 添加参数.
     * @param key
     * @param value
     */
    public void addParameter(String key, Object value) {
        // Null keys or values are dropped, so getQueryString never calls toString on null; putting
        // an existing name replaces its value but keeps its original position.
        if (key != null && value != null) {
            if (this.parameters == null) {
                this.parameters = new LinkedHashMap<String, Object>();
            }

            this.parameters.put(key, value);
        }
    }

    /**
     * 获取参数值.
     * @param key
     * @return
     */
    public Object getParameter(String key) {
        if (parameters != null) {
            return parameters.get(key);
        }

        return null;
    }

    /**
     * 获取参数名集合.
     * @return
     */
    public Set<String> getParameterNames() {
        // Returns the live key view, so removing a name from it removes the parameter; null when
        // none were added.
        if (parameters != null) {
            return parameters.keySet();
        }

        return null;
    }

    /**
     * 获取文件值.
     * @param key
     * @return
     */
    public Object getFile(String key) {
        if (files != null) {
            return files.get(key);
        }

        return null;
    }

    /**
     * 获取文件名集合.
     * @return
     */
    public Set<String> getFileNames() {
        // Same live-view and null rules as getParameterNames.
        if (files != null) {
            return files.keySet();
        }

        return null;
    }

    /**
     * 添加 HTTP 头.
     * @param key
     * @param value
     */
    public void addHttpHeader(String key, String value) {
        // Null names or values are ignored; a repeated name overwrites, so each header name
        // carries one value, in insertion order.
        if (key != null && value != null) {
            if (this.headers == null) {
                this.headers = new LinkedHashMap<String, String>();
            }

            this.headers.put(key, value);
        }
    }

    /**
     * 获取所有HTTP头名称集合.
     * @return
     */
    public Set<String> getHttpHeaderNames() {
        if (this.headers != null) {
            return this.headers.keySet();
        } else {
            return null;
        }
    }

    /**
     * HTTP头.
     * @param key
     * @return
     */
    public String getHttpHeader(String key) {
        if (this.headers != null) {
            return this.headers.get(key);
        } else {
            return null;
        }
    }

    /**
     * 添加监听器.
     * @param listener
     */
    public void addListener(KTNetRequestListener listener) {
        // Trace: adding A stores it in mainListener, and adding A again does nothing. Adding B
        // then moves both into a new list [A, B] and clears mainListener; further listeners are
        // appended unless already present. A listener added after dispatchResponse has posted but
        // before delivery is still called.
        if (listener != null) {
            if (this.listeners != null) {
                if (!this.listeners.contains(listener)) {
                    this.listeners.add(listener);
                }
            } else if (this.mainListener == null) {
                this.mainListener = listener;
            } else if (this.mainListener != listener) {
                this.listeners = new ArrayList<KTNetRequestListener>();
                this.listeners.add(this.mainListener);
                this.listeners.add(listener);

                this.mainListener = null;
            }
        }
    }

    /**
     * 删除监听器.
     * @param listener
     */
    public void removeListener(KTNetRequestListener listener) {
        if (listener != null) {
            // In single-listener mode the listener sits in mainListener; otherwise it is removed
            // from the list, which stays allocated even when emptied, so later additions keep
            // going to the list.
            if (this.mainListener == listener) {
                this.mainListener = null;
            } else {
                if (this.listeners != null) {
                    this.listeners.remove(listener);
                }
            }
        }
    }

    /**
     * 删除所有监听器.
     */
    public void removeAllListeners() {
        // Dropping the list as well returns the request to single-listener mode, so the next
        // addListener fills mainListener again.
        this.mainListener = null;

        if (this.listeners != null) {
            this.listeners.clear();
            this.listeners = null;
        }
    }

    /**
     * 设置模型创建器。
     *
     * @param modelCreator
     */
    public void setModelParser(KTNetModelParser modelCreator) {
        this.modelParser = modelCreator;
    }

    /**
     * 模型创建器。
     *
     * @return
     */
    public KTNetModelParser getModelParser() {
        return this.modelParser;
    }

    /**
     * 设置 MIME 数据创建器。
     * @param mimeDataCreator
     */
    public void setMIMEDataParser(KTNetMIMEDataParser mimeDataCreator) {
        this.mimeDataParser = mimeDataCreator;
    }

    /**
     * 获取 MIME 数据创建器。
     * @return
     */
    public KTNetMIMEDataParser getMIMEDataParser() {
        return this.mimeDataParser;
    }

    /**
     * A cancelled request gets no callback and is not marked finished. With no listeners it is
     * marked finished at once on the calling thread; otherwise a new Handler bound to the main
     * looper receives one message, so this can be called from any thread.
     */
    protected void dispatchResponse(final boolean success, final Object successObj, final Object failureObj) {
        // to main thread.
        if (this.cancelled) {
            return;
        }

        if (this.mainListener == null && (this.listeners == null || this.listeners.isEmpty())) {
            this.finished = true;
            return;
        }

        // The callback reads the listener fields only when the message runs, then clears them, so
        // each listener is called at most once per dispatch.
        Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (cancelled) {
                    return false; // just ignore
                }

                // The result object that does not match the flag stays null, so listeners get at
                // most one non-null result argument.
                boolean success = msg.arg1 > 0;

                Object successObj = null;
                Object failureObj = null;

                if (success) {
                    successObj = msg.obj;
                } else {
                    failureObj = msg.obj;
                }

                // List listeners run first, in the order they were added, then mainListener;
                // because addListener fills only one of the two, just one branch does work.
                if (listeners != null) {
                    for (KTNetRequestListener listner : listeners) {
                        RequestTracer.trace(KTNetRequest.this, "dispatchResponseToListener");

                        listner.onNetRequestComplete(KTNetRequest.this, success,
                                successObj, failureObj);
                    }

                    listeners.clear();
                    listeners = null;
                }

                if (mainListener != null) {
                    RequestTracer.trace(KTNetRequest.this, "dispatchResponseToListener");

                    mainListener.onNetRequestComplete(KTNetRequest.this, success, successObj, failureObj);
                    mainListener = null;
                }

                finished = true;

                return false;
            }
        });

        // arg1 is 1 for success and 0 for failure, obj carries only the matching result object,
        // and what and arg2 stay 0.
        Message msg = handler.obtainMessage(0, success ? 1 : 0, 0, success ? successObj : failureObj);
        msg.sendToTarget();
    }

    /**
     * Null keys and values are ignored, so a present key never maps to null and the getters below
     * never unbox null.
     */
    public synchronized void putExtra(String key, Object value) {
        if (key != null && value != null) {
            if (this.extras == null) {
                this.extras = new HashMap<String, Object>();
            }

            this.extras.put(key, value);
        }
    }

    /**
     * Returns defaultValue when no extra was ever stored or the key is empty or missing; a value
     * of another type under the key makes the cast throw ClassCastException.
     */
    public synchronized int getIntExtra(String key, int defaultValue) {
        if (this.extras != null && !TextUtils.isEmpty(key)) {
            if (this.extras.containsKey(key)) {
                return (Integer)this.extras.get(key);
            }

            return defaultValue;
        }

        return defaultValue;
    }

    /**
     * Same lookup rules as getIntExtra; a non-Boolean value makes the cast throw.
     */
    public synchronized boolean getBooleanExtra(String key, boolean defaultValue) {
        if (this.extras != null && !TextUtils.isEmpty(key)) {
            if (this.extras.containsKey(key)) {
                return (Boolean)this.extras.get(key);
            }

            return defaultValue;
        }

        return defaultValue;
    }

    /**
     * A non-String value makes this cast throw as well.
     */
    public synchronized String getStringExtra(String key, String defaultValue) {
        if (this.extras != null && !TextUtils.isEmpty(key)) {
            if (this.extras.containsKey(key)) {
                return (String)this.extras.get(key);
            }

            return defaultValue;
        }

        return defaultValue;
    }

    /**
     * No cast here, so a stored value of any type is returned as it is.
     */
    public synchronized Object getObjectExtra(String key, Object defaultValue) {
        if (this.extras != null && !TextUtils.isEmpty(key)) {
            if (this.extras.containsKey(key)) {
                return this.extras.get(key);
            }

            return defaultValue;
        }

        return defaultValue;
    }

    public void setSuccessClass(Class c) {
        this.successClass = c;
    }

    public Class getSuccessClass() {
        return this.successClass;
    }

    public void setFailureClass(Class c) {
        this.failureClass = c;
    }

    public Class getFailureClass() {
        return this.failureClass;
    }

    private Object successObject;

    public void setSuccessObject(Object obj) {
        this.successObject = obj;
    }

    public Object getSuccessObject() {
        return this.successObject;
    }
}
