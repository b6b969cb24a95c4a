/*
 * Caches raw response bytes per full request URL at two levels: a static insertion-ordered map in
 * memory and a SQLite table named cache with url, expire_time and data columns. saveResponse
 * stores a response through putEntry and addEntry. Every addEntry first moves all in-memory
 * entries into one batch that is written on a single background thread, so memory holds the newest
 * entry plus whatever later loads bring in. loadResponse checks memory first, then blocks while
 * that same thread reads the table; expired rows are deleted on read, and expired memory entries
 * on lookup.
 */
package com.lanvotec.net;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanvotec.util.KTLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class NetCacheManager implements NetConnector, ResponseCallback {
    /**
     * NetCacheManager makes only these two persistence calls, through persistEntries and
     * loadFromStore.
     */
    interface CacheStore {
        boolean saveEntries(ArrayList<CacheEntry> entries);
        CacheEntry loadEntry(String key);
    }

    /**
     * Runs every database read and write on one executor thread, so a load queued after a save
     * sees the rows from that save. Both public methods are synchronized on the store, so a caller
     * waiting in loadEntry also holds off saveEntries from other threads.
     */
    class DatabaseCacheStore implements CacheStore {
        private ExecutorService executor;

        private synchronized ExecutorService getExecutor() {
            if (executor == null) {
                // One thread with a queue of 200: while one task runs and 200 wait, a further
                // execute throws RejectedExecutionException under the default abort policy.
                executor = new ThreadPoolExecutor(1, 1, 20, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(200));
            }

            return executor;
        }

        @Override
        public synchronized boolean saveEntries(final ArrayList<CacheEntry> entries) {
            KTLog.v("KTNetCacheHandler", "cacheToPersistence");

            // Returns true as soon as the write is queued; the result of writeEntries is not
            // reported back.
            final ExecutorService executor = getExecutor();
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    writeEntries(entries);
                }
            });

            return true;
        }

        /**
         * Runs on the executor thread inside one transaction. Each entry's url is looked up and
         * its row updated if present, otherwise inserted, so repeated writes of a URL update one
         * row instead of adding more. Entries without data are skipped because toContentValues
         * returns null, and the method returns false for an empty batch or a missing Context.
         */
        public boolean writeEntries(ArrayList<CacheEntry> entries) {
            KTLog.v("KTNetCacheHandler", "cacheToPersistenceImpl");

            if (entries == null || entries.isEmpty()) {
                return false;
            }

            Context ctx = ContextProvider.getContext();
            if (ctx == null) {
                return false;
            }

            CacheDatabaseHelper dh = CacheDatabaseHelper.getInstance(ctx);
            SQLiteDatabase db = dh.getWritableDatabase();
            if (db != null) {
                db.beginTransaction();

                for (CacheEntry entry : entries) {
                    String key = entry.url;

                    Cursor cursor = db.query("cache", null, "url=?",
                            new String[] { key }, null, null, null);

                    boolean exists = false;
                    if (cursor != null && cursor.moveToFirst()) {
                        exists = true;
                    }

                    cursor.close();

                    ContentValues cv = entry.toContentValues();

                    if (cv != null) {
                        if (exists) {
                            db.update("cache", cv, "url=?", new String[] { key });
                        } else {
                            db.insert("cache", null, cv);
                        }
                    }
                }

                // Committing once per batch makes all of its rows visible together.
                db.setTransactionSuccessful();
                db.endTransaction();
                db.close();

                return true;
            }

            return false;
        }

        @Override
        public synchronized CacheEntry loadEntry(final String key) {
            KTLog.v("KTNetCacheHandler", "loadFromPersistence");

            // Queues the read behind any pending writes, then polls every 2 ms until done becomes
            // true, so the caller blocks for the whole wait.
            final ExecutorService executor = getExecutor();

            final LoadResult obj = new LoadResult();

            KTLog.v("KTNetCacheHandler", "Schedule load cache...");
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    KTLog.v("KTNetCacheHandler", "Start load cache...");
                    obj.result = readEntry(key);
                    obj.done = true;
                }
            });

            // wait for the background load to finish
            while (!obj.done) {
                try {
                    Thread.sleep(2);
                } catch (Exception e) {
                    KTLog.d("KTNetCacheHandler", "", e);
                }
            }

            // done is volatile and is written after result, so once the loop sees done as true,
            // the value in result is visible here too.
            return (CacheEntry)obj.result;
        }

        /**
         * Reads the first matching row. An expired row is deleted and null is returned, so a stale
         * entry leaves the table the first time it is read; only that found path commits, and when
         * nothing matches the transaction ends without changes.
         */
        public CacheEntry readEntry(String key) {
            KTLog.v("KTNetCacheHandler", "loadFromPersistenceImpl");

            if (key != null) {
                Context ctx = ContextProvider.getContext();
                if (ctx == null) {
                    return null;
                }

                CacheDatabaseHelper dh = CacheDatabaseHelper.getInstance(ctx);
                SQLiteDatabase db = dh.getReadableDatabase();
                if (db != null) {
                    db.beginTransaction();

                    Cursor cursor = db.query("cache", null, "url=?",
                            new String[] { key }, null, null, null);

                    if (cursor != null) {
                        CacheEntry entry = null;

                        if (cursor.moveToFirst()) {
                            // persisted stays false here, so once this loaded entry sits in
                            // memory, the next persistAll writes it back to the table.
                            entry = new CacheEntry();

                            entry.url = cursor.getString(cursor.getColumnIndex("url"));
                            entry.expireTime = cursor.getLong(cursor.getColumnIndex("expire_time"));
                            entry.data = cursor.getBlob(cursor.getColumnIndex("data"));

                            cursor.close();

                            if (entry.isExpired()) {
                                db.delete("cache", "url=?", new String[] { key });
                                entry = null;
                            }

                            db.setTransactionSuccessful();
                            db.endTransaction();
                            db.close();

                            return entry;
                        }

                        cursor.close();

                        db.endTransaction();
                        db.close();
                    }
                }
            }

            return null;
        }
    }

    /**
     * Carries the background read's result to the waiting caller.
     */
    class LoadResult {
        volatile boolean done;
        Object result;
    }

    /**
     * persisted becomes true once the entry has gone into a write batch, which lets persistAll
     * drop it from memory instead of writing it again.
     */
    class CacheEntry {
        String url;
        long expireTime;
        byte[] data;
        boolean persisted;

        ContentValues toContentValues() {
            if (data == null || data == null) {
                return null;
            }

            ContentValues cv = new ContentValues();

            cv.put("url", url);
            cv.put("expire_time", expireTime);
            cv.put("data", data);

            return cv;
        }

        /**
         * expireTime is an absolute time in milliseconds: an entry put at 1000 with alive time
         * 60000 expires once the clock passes 61000, and alive time 0 makes it expire one
         * millisecond later.
         */
        boolean isExpired() {
            return System.currentTimeMillis() > expireTime;
        }
    }

    /**
     * Static, so every NetCacheManager instance shares one memory cache; findEntry keeps hits at
     * the end of the insertion order.
     */
    private static LinkedHashMap<String, CacheEntry> entries = new LinkedHashMap<String, CacheEntry>();
    private static CacheStore store;

    public NetCacheManager() {
        // Each construction replaces the shared store, so all instances use whichever store was
        // created last.
        store = new DatabaseCacheStore();
    }

    /**
     * Empties the memory map into the store. The first loop discards entries already written; the
     * second moves each remaining entry into one batch, marks it persisted and removes it. For {A
     * persisted, B, C}, only [B, C] are written and the map ends empty.
     */
    private void persistAll() {
        if (entries.size() < 1) {
            return;
        }

        Iterator<String> iter = entries.keySet().iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            CacheEntry entry = entries.get(key);

            if (entry.persisted) {
                iter.remove();
            }
        }

        if (entries.size() < 1) {
            return;
        }

        iter = entries.keySet().iterator();

        int idx = 0;
        ArrayList<CacheEntry> entriesToSaveToPersistence = new ArrayList<CacheEntry>();

        while (iter.hasNext()) {
            if (idx < 0) {
                continue;
            }

            String key = iter.next();
            CacheEntry entry = entries.get(key);

            entriesToSaveToPersistence.add(entry);

            entry.persisted = true;
            iter.remove();

            idx++;
        }

        persistEntries(entriesToSaveToPersistence);
    }

    /**
     * Null url or contents cache nothing and return false. An in-memory entry for the URL is
     * reused but gets new data, a deadline of now plus expireInterval, and persisted set to false;
     * findEntry runs without loading, so saving never waits on a database read.
     */
    private boolean putEntry(String url, byte[] contents, long expireInterval) {
        if (url == null || contents == null) {
            return false;
        }

        CacheEntry entry = findEntry(url, false);
        if (entry == null) {
            entry = new CacheEntry();
        }

        entry.data = contents;
        entry.url = url;
        entry.expireTime = System.currentTimeMillis() + expireInterval;
        entry.persisted = false;

        return addEntry(entry);
    }

    /**
     * Flushing before the put leaves the new entry as the only item in memory until loads add
     * more.
     */
    private boolean addEntry(CacheEntry entry) {
        if (entry != null) {
            persistAll();

            entries.put(entry.url, entry);

            return true;
        }

        return false;
    }

    private boolean persistEntries(ArrayList<CacheEntry> entries) {
        return store.saveEntries(entries);
    }

    private CacheEntry loadFromStore(String url) {
        return store.loadEntry(url);
    }

    /**
     * An expired memory entry is dropped from the map only; its table row, if any, is deleted when
     * readEntry meets it. On a memory miss with loadFromPersistence true, this blocks on loadEntry
     * and keeps any non-null result in memory.
     */
    private CacheEntry findEntry(String key, boolean loadFromPersistence) {
        CacheEntry entry;

        if (key != null) {
            entry = entries.get(key);
            if (entry != null && entry.isExpired()) {
                entries.remove(key);
                entry = null;
            }
            if (entry != null) {
                // 使用频度高的，往后排
                entries.remove(key);
                entries.put(key, entry);

                return entry;
            } else if (loadFromPersistence) {
                entry = loadFromStore(key);
                if (entry != null) {
                    entries.put(key, entry);
                    return entry;
                }
            }
        }

        return null;
    }

    @Override
    public void saveResponse(KTNetRequest request, KTNetResponse response, Object model, boolean successed,
                             Object successObj, Object failureError) {
        if (request instanceof CacheableRequest) {
            CacheableRequest advancedRequest = (CacheableRequest)request;

            if (advancedRequest.isCacheEnabled()) {
                int flag = advancedRequest.getFlags();

                // Bit 1 of the flags restricts caching to successful responses; without it,
                // failures are stored too. A null raw body is refused by putEntry, but the trace
                // is still recorded.
                boolean cacheSuccessOnly = (flag & 1) != 0;

                if (!cacheSuccessOnly || (cacheSuccessOnly && successed)) {
                    // The key is the full URL with its parameters in insertion order, so the same
                    // parameters added in another order produce a different cache entry.
                    String key = request.buildFullURL();
                    putEntry(key, response.getRawData(), advancedRequest.getCacheAliveTime());

                    RequestTracer.trace(advancedRequest, "savedResponseToCache");
                }
            }
        }
    }

    @Override
    public KTNetResponse loadResponse(KTNetRequest request) {
        if (request instanceof CacheableRequest) {
            CacheableRequest advancedRequest = (CacheableRequest) request;

            if (advancedRequest.isCacheEnabled()) {
                // forceUpdate only skips the lookup; saveResponse does not check it, so the fresh
                // response still replaces the cached one.
                if (advancedRequest.isForceUpdate()) {
                    return null;
                }

                String key = request.buildFullURL();

                // May block the caller while the executor thread reads the table.
                CacheEntry entry = findEntry(key, true);
                if (entry != null) {
                    KTNetResponse response = new KTNetResponse();
                    // The response shares the byte array with the cache entry, so changing it
                    // changes the cached data as well.
                    response.setRawData(entry.data);

                    RequestTracer.trace(advancedRequest, "loadResonseFromCache");

                    return response;
                }
            }
        }

        return null;
    }
}
