/*
 * Collects analytics events per app key and uploads them in batches over HTTP, keeping unsent ones
 * in a private file. The plugin entry methods unpack a params map, look up or create the instance
 * for its app key, and pass the values on to the typed methods. logEvent stamps each event with
 * the current session and queues it on one shared single-thread executor. It also queues a flush
 * when the send interval has passed or the buffer is over its limit. flushEvents merges the stored
 * file with the in-memory buffer and posts them as JSON; when there is no network or the upload
 * fails, it trims the batch and writes it back for the next flush. The send interval, session
 * length, debug flag and channel are static, so they are shared by every instance.
 */
package com.lanvotec.plugin.analytics.um4kt;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.lanvotec.net.KTNetDefaultDispatcher;
import com.lanvotec.net.KTNetJSONParser;
import com.lanvotec.net.KTNetModelParser;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.net.KTNetResponse;
import com.lanvotec.plugin.KTPlugin;
import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.util.HashUtils;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.SysUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class KTPluginUMAnalytics extends KTPlugin {
    /**
     * In-memory buffer of events not yet flushed. addEvent creates it lazily on the executor
     * thread, and flushEvents drains it under the vector's own lock.
     */
    Vector<UMEvent> cachedEvents;
    /**
     * Time in ms of the last flush attempt or outcome. It starts at 0, so the first event logged
     * by an instance always queues a flush, because now minus 0 exceeds any allowed interval.
     */
    long lastSendTime;

    /**
     * Set once when the instance is created for its key. It feeds the session hash, the payload
     * header and the SDK request header.
     */
    String appKey;

    /**
     * Static, so one switch covers every app key. When true, each logged event and each outgoing
     * payload is written to the log.
     */
    static boolean debugLogEnabled;

    /** session延续时长，默认30秒 */
    static long sessionContinueMillis = 30 * 1000;

    /** 数据发送时间间隔，默认40秒 */
    static long sendIntervalMillis = 40 * 1000;

    /**
     * Filled by initDeviceId at creation. It goes into every session id and every payload header.
     */
    String deviceId;

    /** 当前session的id */
    String sessionId;

    /**
     * File name under the app's private files directory that holds unsent events. It is a hash of
     * a fixed prefix plus the app key, so each key gets its own file.
     */
    String cacheFileName;

    /**
     * Static and optional. Once set, it is added to the header of every instance's uploads.
     */
    static String channel;

    /**
     * Per-instance limits. Only maxCachedEvents, maxStoredEvents and trimBatchSize are read by
     * this class.
     */
    UMAnalyticsConfig config = new UMAnalyticsConfig();

    /**
     * Nothing to prepare here; instances are created lazily per app key by the entry methods.
     */
    @Override
    public void onCreate(Context context) {
    }

    @Override
    public String getName(Context context) {
        return "um4kt";
    }

    @Override
    public String getCategory(Context context) {
        return "analytics";
    }

    @Override
    public int getPriority(Context context) {
        return 0;
    }

    @Override
    public String getVersion(Context context) {
        return "1.0";
    }

    @Override
    public Object property(Context context, String propertyName) {
        return null;
    }

    @Override
    public ArrayList<KTPluginError> integrationError(Context context, HashMap<String, Object> conf) {
        return null;
    }

    @Override
    public String localizedName(Context context) {
        return null;
    }

    /**
     * A missing or empty channel leaves the previous value in place rather than clearing it.
     */
    public void setChannel(Context context, HashMap params, KTPluginExecutor.Callback callback) {
        if(params != null) {
            String ch = (String)params.get("channel");
            if(!TextUtils.isEmpty(ch)) {
                channel = ch;
            }
        }
    }

    /**
     * The empty-key check is needed because the per-key lookup returns null for an empty key.
     * Otherwise the key's instance starts a fresh session.
     */
    public void startSession(Context context, HashMap params, KTPluginExecutor.Callback callback) {
        if(params != null) {
            String appKey = (String)params.get("appKey");
            if(!TextUtils.isEmpty(appKey)) {
                isActionDisabled(context, appKey).startSession(context);
            }
        }
    }

    /**
     * Same guard as startSession. It clears the session of the key's instance so the next event
     * opens a new one.
     */
    public void endSession(Context context, HashMap params, KTPluginExecutor.Callback callback) {
        if(params != null) {
            String appKey = (String)params.get("appKey");
            if(!TextUtils.isEmpty(appKey)) {
                isActionDisabled(context, appKey).endSession(context);
            }
        }
    }

    /**
     * eventId and params are passed through unchecked; the typed logEvent drops an empty eventId,
     * and params may be null.
     */
    public void logEvent(Context context, HashMap params, KTPluginExecutor.Callback callback) {
        if(params != null) {
            String appKey = (String) params.get("appKey");
            if(!TextUtils.isEmpty(appKey)) {
                KTPluginUMAnalytics disabler = isActionDisabled(context, appKey);
                String eventId = (String)params.get("eventId");
                Map<String, String> eventParams = (Map<String, String>)params.get("params");
                disabler.logEvent(context, eventId, eventParams);
            }
        }
    }

    /**
     * A missing flag turns debug logging off rather than leaving it unchanged.
     */
    public void setDebugLogEnabled(Context context, HashMap params, KTPluginExecutor.Callback callback) {
        if(params != null) {
            Boolean b = (Boolean)params.get("enabled");
            debugLogEnabled = (b == null) ? false : b.booleanValue();
        }
    }

    /**
     * The map must hold a Long under "millis". Values outside the range the typed setter accepts
     * are silently ignored.
     */
    public void setSessionContinueMillis(Context context, HashMap params, KTPluginExecutor.Callback callback) {
        if(params != null) {
            long millis = (Long)params.get("millis");
            this.setSessionContinueMillis(millis);
        }
    }

    /**
     * Same contract as setSessionContinueMillis: a Long under "millis", and out-of-range values
     * are ignored.
     */
    public void setSendIntervalMillis(Context context, HashMap params, KTPluginExecutor.Callback callback) {
        if(params != null) {
            long millis = (Long)params.get("millis");
            this.setSendIntervalMillis(millis);
        }
    }

    /**
     * Each call replaces the id with a fresh hash of the time, app key and device id, so later
     * events form a separate group in the upload body.
     */
    public void startSession(Context context) {
        this.sessionId = generateSessionId();
    }

    /**
     * With the id cleared, the next logEvent creates a new session lazily.
     */
    public void endSession(Context context) {
        this.sessionId = null;
    }

    /**
     * Runs on the caller's thread and only queues work. First an add task, then, if shouldFlush
     * says so, a flush task, both on the shared executor.
     */
    public void logEvent(final Context context, String eventId, Map<String, String> params) {
        if(debugLogEnabled)
        KTLog.v("KTPluginUMAnalytics", "logEvent,eventId=" + eventId + ",eventParams=" + params);
        if(!TextUtils.isEmpty(eventId)) {
            final UMEvent event = new UMEvent(this.appKey, eventId, params);
            if(this.sessionId == null) {
                this.sessionId = generateSessionId();
            }
            event.session = this.sessionId;
            // Adding goes through the executor, so the buffer is filled only on that thread and in
            // call order.
            getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    KTPluginUMAnalytics.this.addEvent(context, event);
                }
            });
            // The flush is queued after the add on the same single thread. It therefore sees this
            // event, and cachedEvents already exists when it takes that lock.
            if(this.shouldFlush()) {
                // Set when the flush is queued, so events logged before it runs queue no second one.
                lastSendTime = System.currentTimeMillis();
                getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        KTPluginUMAnalytics.this.flushEvents(context);
                    }
                });
            }
        }
    }

    /**
     * Lazily builds one executor shared by all instances, so work for every app key runs one task
     * at a time. It is synchronized so that simultaneous first callers still create only one.
     */
    @SuppressLint("NewApi")
    private static synchronized ThreadPoolExecutor getExecutor() {
        if(executor == null) {

            // One thread with an unbounded queue, so tasks wait instead of being rejected.
            executor = new ThreadPoolExecutor(1, 1, 15, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>());
            // allowCoreThreadTimeOut exists from API 9 on. With it, the idle worker ends after 15
            // seconds and a new one is started on the next task.
            if(Build.VERSION.SDK_INT > 8) {
                executor.allowCoreThreadTimeOut(true);
            }
            executor.setThreadFactory(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    return new Thread(r, "ElmeTia-UMA");
                }
            });
        }
        return executor;
    }

    /**
     * Static, so every app key's instance shares this executor; it stays null until the first
     * getExecutor call.
     */
    private static ThreadPoolExecutor executor;

    /**
     * 设置session延续时长，单位毫秒。
     * @param millis
     */
    public void setSessionContinueMillis(long millis) {
        // Accepts 1 to 59999 ms; for example, 60000 or 0 leaves the current value unchanged.
        if(millis > 0 && millis < 60 * 1000) {
            sessionContinueMillis = millis;
        }
    }

    /**
     * 设置数据发送的时间间隔，单位毫秒。
     * @param millis
     */
    public void setSendIntervalMillis(long millis) {
        // Both bounds are exclusive: 5000 is ignored, while 5001 through 299999 is stored. The new
        // value applies to every instance at its next shouldFlush check.
        if(millis > 5 * 1000 && millis < 300 * 1000) {
            sendIntervalMillis = millis;
        }
    }

    /**
     * The current time in ms makes ids differ between sessions of the same key and device.
     */
    private String generateSessionId() {
        long ts = System.currentTimeMillis();
        String s = ts + this.appKey + this.deviceId;
        return HashUtils.hash(s);
    }

    /**
     * Falls back to a generated id when the device lookup returns null.
     */
    private void initDeviceId(Context context) {
        deviceId = SysUtils.getMobileDeviceId(context);
        if(deviceId == null) {
            deviceId = SysUtils.generateDeviceId(context);
        }
    }

    /**
     * Instances keyed by app key. They are created on first use and never removed in this class.
     */
    private static Hashtable<String, KTPluginUMAnalytics> instances;

    /**
     * Returns the instance for an app key, creating it on first use with its key, device id and
     * cache file name set. An empty key yields null.
     */
    private static KTPluginUMAnalytics isActionDisabled(Context context, String appKeyOfTheAction) {
        if(TextUtils.isEmpty(appKeyOfTheAction)) {
            return null;
        } else {
            if(instances == null) {
                instances = new Hashtable<String, KTPluginUMAnalytics>();
            }
            KTPluginUMAnalytics analytics = instances.get(appKeyOfTheAction);
            if(analytics == null) {
                analytics = new KTPluginUMAnalytics();
                instances.put(appKeyOfTheAction, analytics);
                analytics.appKey = appKeyOfTheAction;
                analytics.initDeviceId(context);
                analytics.cacheFileName = HashUtils.hash("elmetia_analytics_" + appKeyOfTheAction);
            }
            return analytics;
        }
    }

    /**
     * Runs on the executor thread. A null event is ignored.
     */
    private void addEvent(Context context, UMEvent event) {
        if(event != null) {
            if (cachedEvents == null) {
                cachedEvents = new Vector<UMEvent>();
            }
            // Takes the same lock flushEvents holds while it copies and clears the buffer.
            synchronized (cachedEvents) {
                cachedEvents.add(event);
            }
        }
    }

    /**
     * For example, with the default 40000 ms interval, a last send at 1000 and now 42000, 41000 >
     * 40000 flushes. With the default limit of 30, a buffer of 31 also flushes regardless of time.
     */
    private boolean shouldFlush() {
        boolean b1 = System.currentTimeMillis() - lastSendTime > sendIntervalMillis;
        boolean b2 = cachedEvents != null && cachedEvents.size() > config.maxCachedEvents;
        return (b1 || b2);
    }

    /**
     * Reads the cache file, which holds an int count followed by that many JSON strings. It
     * returns the events, or null when the file is missing or unreadable.
     */
    private List<UMEvent> loadCachedEvents(Context context) {
        File file = new File(context.getFilesDir() + File.separator + cacheFileName);
        if(!file.exists()) {
            return null;
        }
        FileInputStream fos = null;
        try {
            fos = context.openFileInput(cacheFileName);
            DataInputStream dis = new DataInputStream(fos);
            int count = dis.readInt();
            ArrayList<UMEvent> list = new ArrayList<UMEvent>();
            for(int i = 0; i < count; ++i) {
                String s = dis.readUTF();
                UMEvent event = new UMEvent();
                event.fromJson(s);
                // Entries that fail to parse are skipped, rather than failing the whole load.
                if(event.valid) {
                    list.add(event);
                }
            }
            fos.close();
            // The file is deleted once read, because the events now live in memory. They are
            // written back only if sending fails.
            file.delete();
            return list;
        } catch(Exception e) {
            KTLog.d("KTPluginUMAnalytics", "", e);
            if(fos != null) {
                try { fos.close(); } catch(Exception ignored) { }
            }
            return null;
        }
    }

    /**
     * Overwrites the whole cache file with the given events and returns false for an empty or null
     * list or on any write error.
     */
    private boolean saveEvents(Context context, List<UMEvent> events) {
        if(events == null || events.isEmpty()) {
            return false;
        }
        FileOutputStream fos = null;
        try {
            fos = context.openFileOutput(cacheFileName, Context.MODE_PRIVATE);
            DataOutputStream dos = new DataOutputStream(fos);
            int count = events.size();
            dos.writeInt(count);
            for(int i = 0; i < count; ++i) {
                String s = events.get(i).toJson().toString();
                // writeUTF throws for a string over 65535 encoded bytes; that lands in the catch
                // and the save returns false.
                dos.writeUTF(s);
            }
            fos.flush();
            fos.close();
            return true;
        } catch(Exception e) {
            KTLog.d("KTPluginUMAnalytics", "", e);
            if(fos != null) {
                try { fos.close(); } catch(Exception ignored) { }
            }
        }
        return false;
    }

    /**
     * Builds the identifying header sent with every upload. It returns null if JSON building
     * fails.
     */
    private JSONObject buildHeader(Context context) {
        try {
            JSONObject header = new JSONObject();
            header.put("appkey", this.appKey);
            header.put("device_id", this.deviceId);
            header.put("mc", SysUtils.getMac(context));
            header.put("sdk_type", "Android");
            header.put("sdk_subtype", "REST");
            header.put("sdk_version", "1.2");
            // channel is omitted when it was never set.
            if(!TextUtils.isEmpty(channel)) {
                header.put("channel", channel);
            }
            header.put("app_version", SysUtils.getVersionName(context));
            return header;
        } catch(Exception e) {
            KTLog.d("KTPluginUMAnalytics", "", e);
            return null;
        }
    }

    /**
     * Groups events by session. For example, events e1 and e2 in session A and e3 in session B
     * become ekv = [{"A":[e1,e2]},{"B":[e3]}], each event in its upload form.
     */
    private JSONObject buildBody(Context context, List<UMEvent> events) {
        if(events == null || events.isEmpty()) {
            return null;
        }
        // Hashtable rejects null keys, so this relies on every event carrying a session, which
        // logEvent always assigns.
        Hashtable<String, ArrayList<UMEvent>> eventsPerSession = new Hashtable<String, ArrayList<UMEvent>>();
        for(UMEvent event : events) {
            String session = event.session;
            if(eventsPerSession.containsKey(session)) {
                ArrayList<UMEvent> array = eventsPerSession.get(session);
                array.add(event);
            } else {
                ArrayList<UMEvent> array = new ArrayList<UMEvent>();
                array.add(event);
                eventsPerSession.put(session, array);
            }
        }
        try {
            JSONObject body = new JSONObject();
            JSONArray ekv = new JSONArray();
            // Hashtable enumeration order is unspecified, so session groups may come out in any
            // order. Events within a group keep list order.
            Enumeration<String> sessions = eventsPerSession.keys();
            while(sessions.hasMoreElements()) {
                String session = sessions.nextElement();
                ArrayList<UMEvent> a = eventsPerSession.get(session);
                JSONArray sa = new JSONArray();
                for(UMEvent event : a) {
                    sa.put(event.toEventJson());
                }
                JSONObject sess = new JSONObject();
                sess.put(session, sa);
                ekv.put(sess);
            }
            body.put("ekv", ekv);
            return body;
        } catch(Exception e) {
            KTLog.d("KTPluginUMAnalytics", "", e);
            return null;
        }
    }

    /**
     * Combines header and body into one object, or returns null on a JSON error.
     */
    private JSONObject buildPayload(Context context, List<UMEvent> events) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("header", this.buildHeader(context));
            payload.put("body", this.buildBody(context, events));
            return payload;
        } catch(Exception e) {
            KTLog.d("KTPluginUMAnalytics", "", e);
            return null;
        }
    }

    /**
     * Runs on the executor. It sends everything pending for this instance in one request and
     * decides whether the batch is dropped or stored again.
     */
    private synchronized void flushEvents(final Context context) {
        try {
            // Restamped when the flush actually runs, so the next interval is measured from now.
            lastSendTime = System.currentTimeMillis();
            final Vector<UMEvent> events = new Vector<UMEvent>();
            // Stored events go first, so older events come before the newly buffered ones.
            List<UMEvent> cachedEvents = this.loadCachedEvents(context);
            if(cachedEvents != null) {
                events.addAll(cachedEvents);
            }
            synchronized(this.cachedEvents) {
                events.addAll(this.cachedEvents);
                this.cachedEvents.clear();
            }
            // With nothing stored and nothing buffered, no request is made.
            if(events.isEmpty()) {
                return;
            }
            // With no network, the merged batch is written back to the file with reason 1 instead
            // of being sent.
            if(!SysUtils.isNetworkAvailable(context)) {
                handleSendFailure(context, events, 1);// 由于Network不可用，所以cache events
                return;
            }
            JSONObject payload = buildPayload(context, events);
            try {
                // A null payload makes this throw, which the catch below handles as a send
                // failure.
                String s = payload.toString();
                if(debugLogEnabled) {
                    KTLog.i("KTPluginUMAnalytics", s);
                }
                KTNetRequest request = new KTNetRequest();
                // The whole JSON goes as one form field named content.
                request.addParameter("content", s);
                request.setURL("https://alog.umeng.com/app_logs");
                // The manifest meta-data ELMETIA_ANALYTICS_URL, when set, points the uploads elsewhere.
                String logUrl = SysUtils.getMetaData(context, "ELMETIA_ANALYTICS_URL");
                if(logUrl != null) {
                    request.setURL(logUrl);
                }
                request.addHttpHeader("Content-Type", "application/x-www-form-urlencoded");
                StringBuffer buf = new StringBuffer();
                // Value shape: "KTSDK/1.2 app/version brand-model/release hash-of-appKey", which
                // is then URL-encoded for the header.
                buf.append("KTSDK/1.2").append(' ').append(SysUtils.getAppName(context)).append('/').append(SysUtils.getVersionName(context)).append(' ').append(Build.BRAND + "-" + Build.MODEL).append('/').append(Build.VERSION.RELEASE).append(' ').append(HashUtils.hash(appKey));
                String xUmengSdk = buf.toString();
                request.addHttpHeader("X-Umeng-Sdk", URLEncoder.encode(xUmengSdk, "utf-8"));
                request.setHttpMethod(1);
                request.setMIMEDataParser(KTNetJSONParser.getInstance());
                request.setModelParser(new KTNetModelParser() {
                    @Override
                    public boolean checkSuccess(KTNetRequest request, KTNetResponse response, Object mimeObject) {
                        // Only a JSON object whose success field equals "ok", ignoring case,
                        // counts as success. Anything else leads to the failure branch.
                        if(mimeObject != null && mimeObject instanceof JSONObject) {
                            JSONObject json = (JSONObject)mimeObject;
                            return "ok".equalsIgnoreCase(json.optString("success"));
                        }
                        return false;
                    }

                    @Override
                    public Object parseSuccessModel(KTNetRequest request, KTNetResponse response, Object mimeObject) {
                        return null;
                    }

                    @Override
                    public Object parseFailureModel(KTNetRequest request, KTNetResponse response, Object mimeObject) {
                        return null;
                    }
                });
                request.addListener(new KTNetRequestListener() {
                    @Override
                    public void onNetRequestComplete(KTNetRequest request, boolean success, Object successModel, Object failModel) {
                        // On success the stored file is removed. On failure the same merged batch,
                        // stored plus buffered, is saved again.
                        if(success) {
                            deleteCacheFile(context);
                        } else {
                            handleSendFailure(context, events, 2);
                        }
                    }
                });
                KTNetDefaultDispatcher dispatcher = new KTNetDefaultDispatcher();
                dispatcher.dispatchRequest(request);
            } catch(Exception e) {
                if(debugLogEnabled) {
                    KTLog.e("KTPluginUMAnalytics", "", e);
                }
                handleSendFailure(context, events, 2);
            }
        } catch(Exception e) {
            // Do nothing.
        }
    }

    /**
     * Resets the send timer and writes the events back to the file, whether the network was
     * unavailable (reason 1) or the upload failed (reason 2).
     */
    private void handleSendFailure(final Context context, Vector<UMEvent> events, int reason) {
        lastSendTime = System.currentTimeMillis();
        // Any other reason code drops the batch without saving.
        if(reason == 1 || reason == 2) {
            // Trimming happens first so the file never holds more than maxStoredEvents. The save
            // is queued behind the current task on the shared executor.
            final Vector<UMEvent> processedEvents = trimEvents(context, events);
            getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    saveEvents(context, processedEvents);
                }
            });
        }
    }

    /**
     * Called after a successful upload. It also resets the timer, so the next interval-based flush
     * waits a full interval.
     */
    private void deleteCacheFile(Context context) {
        lastSendTime = System.currentTimeMillis();
        File file = new File(context.getFilesDir() + File.separator + cacheFileName);
        if(file.exists()) {
            file.delete();
        }
    }

    /**
     * Sorts oldest first, then drops oldest batches until the size fits. For example, 260 events
     * with a cap of 200 and a batch of 50 drop 50 (210 left) and then 50 more, leaving 160.
     */
    private Vector<UMEvent> trimEvents(Context context, Vector<UMEvent> events) {
        if(events != null && events.size() > config.maxStoredEvents) {
            // 对events做排序
            Collections.sort(events, new Comparator() {
                private int compareEvents(UMEvent leftEvent, UMEvent rightEvent) {
                    // Timestamps are compared by sign instead of casting the long difference to
                    // int, which could overflow.
                    long diff = leftEvent.timestamp - rightEvent.timestamp;
                    if(diff < 0) {
                        return -1;
                    } else if(diff > 0) {
                        return 1;
                    } else {
                        return 0;
                    }
                }

                @Override
                public int compare(Object leftObject, Object rightObject) {
                    return compareEvents((UMEvent)leftObject, (UMEvent)rightObject);
                }
            });
            // 裁剪events至需要的大小
            while(events.size() > config.maxStoredEvents) {
                // Removes a whole batch at a time, so the result can fall well below the cap.
                for(int i = 0; i < config.trimBatchSize; ++i) {
                    events.remove(0);
                }
            }
        }
        // The sort and trim change the given vector itself, and that same vector is returned.
        return events;
    }
}
