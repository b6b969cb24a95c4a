/*
 * Keeps a disk cache of bitmaps on external storage, one PNG file per URL, named by
 * BitmapUtil.generateKey plus ".cache". The static cachedKeys list mirrors which files exist;
 * setCacheRoot rebuilds it from the directory, and access is guarded by synchronizing on the list
 * itself. cacheImage writes a file and registers its key, and once the list is full it starts a
 * background prune that deletes the least recently modified files. loadCachedImage and
 * getCachedImagePath check the file on disk and correct the list when it disagrees with the
 * directory.
 */
package com.lanvotec.imagecache;

import android.graphics.Bitmap;
import android.os.Environment;

import com.lanvotec.util.KTLog;
import com.lanvotec.util.bitmap.BitmapUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class ImageCache {
    /**
     * When the key count has reached this value, the next new key triggers a prune.
     */
    private static int maxCacheSize = 1000;
    /**
     * Set under the cachedKeys lock before pruneCache is called and cleared by the prune thread
     * under the same lock, so at most one prune runs at a time.
     */
    private static boolean pruning = false;
    private static ArrayList<String> cachedKeys;
    private static String cacheRoot;
    private static String cacheDir;

    static{
        // Runs when the class loads, so cachedKeys exists before any other static method uses it.
        setCacheRoot("elmetia/images");
    }

    /**
     * Adds a leading and trailing "/", so "elmetia/images" becomes "/elmetia/images/" and cacheDir
     * becomes "/elmetia/images/image_cache/". Replaces cachedKeys with a fresh list rebuilt from
     * disk.
     */
    public static void setCacheRoot(String dir) {
        if (!dir.startsWith("/")) {
            dir = "/" + dir;
        }
        if (!dir.endsWith("/")) {
            dir = dir + "/";
        }
        cacheRoot = dir;
        cacheDir = cacheRoot + "image_cache/";
        loadCachedKeys();
    }

    private static void loadCachedKeys() {
        if (cacheRoot == null) {
            return;
        }
        // The list is created before the mounted check, so it is empty rather than null when
        // external storage is unavailable.
        cachedKeys = new ArrayList<String>();
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            String dir = Environment.getExternalStorageDirectory() + cacheDir;
            File fDir = new File(dir);
            if (!fDir.exists()) {
                boolean createdDir = fDir.mkdirs();
                if (createdDir) {
                    try {
                        // The empty ".nomedia" marker tells Android media scanning to skip the
                        // folder. It is written only when the directory was just created, and a
                        // failed write is ignored.
                        OutputStream os = new FileOutputStream(new File(fDir, ".nomedia"));
                        os.close();
                    } catch (Exception e) {
                        // ignore exception
                    }
                }
            } else {
                File[] images = fDir.listFiles();
                // listFiles returns null on an I/O error; that case is treated as an empty
                // directory.
                if (images == null) {
                    images = new File[0];
                }
                for (File f : images) {
                    String name = f.getName();
                    if (name.endsWith(".cache")) {
                        // Strips the suffix, so "abc.cache" gives key "abc"; files without
                        // ".cache" are ignored.
                        cachedKeys.add(name.substring(0, name.length() - ".cache".length()));
                    }
                }
            }
        }
    }

    /**
     * With async true, each call starts its own thread and returns at once; with false, the write
     * happens on the caller's thread.
     */
    public static void cacheImage(final String url, final Bitmap bitmap, boolean async) {
        if (async) {
            new Thread() {
                @Override
                public void run() {
                    writeBitmapToCache(url, bitmap);
                }
            }.start();
        } else {
            writeBitmapToCache(url, bitmap);
        }
    }

    private static void pruneCache() {
        // Keys are copied under the lock so the slow disk work below runs without holding it. Keys
        // added after the copy are not considered by this prune.
        ArrayList<String> tmp = new ArrayList<String>();
        synchronized (cachedKeys) {
            tmp.addAll(cachedKeys);
        }

        new Thread() {
            @Override
            public void run() {
                // Ascending lastModified puts the oldest files first. A missing file counts as
                // lastModified 0. Each time is read once, so a file written meanwhile cannot
                // change the order during the sort.
                final HashMap<String, Long> modified = new HashMap<String, Long>();
                for (String key : tmp) {
                    modified.put(key, new File(buildCachePath(key)).lastModified());
                }
                Collections.sort(tmp, new Comparator<String>() {

                    @Override
                    public int compare(String f1, String f2) {
                        return modified.get(f1).compareTo(modified.get(f2));
                    }
                });

                // Deletes at least 200 entries, or more when the list is far over 1000. With 1000
                // keys, max(200, 0) removes the 200 oldest; with 1300 keys, max(200, 300) removes
                // 300.
                int images2Delete = Math.max(200, tmp.size() - 1000);
                ArrayList<String> tmp2 = new ArrayList<String>();
                for (int i = 0; i < images2Delete; i++) {
                    // 删除文件
                    String key = tmp.get(i);
                    String file = buildCachePath(key);
                    File f = new File(file);
                    if (f.exists()) {
                        boolean deleted = f.delete();
                        if (deleted && KTLog.isLogOn()) {
                            if (deleted) {
                                KTLog.v("KTImageCache", "deleted cached file: " + file);
                            } else {
                                KTLog.v("KTImageCache", "delete cached file failed: " + file);
                            }
                        }
                    }
                    // The key leaves the list whether or not the file existed or its delete
                    // succeeded.
                    tmp2.add(key);
                }

                synchronized (cachedKeys) {
                    for (String key : tmp2) {
                        cachedKeys.remove(key);
                    }
                    // Clearing the flag lets the next write that finds the list full start another
                    // prune.
                    pruning = false;
                }

            }
        }.start();

    }

    /**
     * Skips URLs whose key is already listed. The prune is started before the new key is added, so
     * its snapshot never contains that key. Any exception is swallowed, including one from writing
     * the file.
     */
    private static void writeBitmapToCache(String url, Bitmap bitmap) {
        if (cacheRoot == null) {
            return;
        }
        try {
            KTLog.v("KTImageCache", "cacheImage,url->" + url);
            String name = BitmapUtil.generateKey(url);
            KTLog.v("KTImageCache", "cacheImage,fileName->" + name);

            synchronized (cachedKeys) {
                if (cachedKeys.contains(name)) {
                    return;
                }
                if (cachedKeys.size() >= maxCacheSize && !pruning) {
                    pruning = true;
                    pruneCache();
                }
                cachedKeys.add(name);
            }

            String dir = Environment.getExternalStorageDirectory() + cacheDir;
            File fDir = new File(dir);
            if (!fDir.exists()) {
                fDir.mkdirs();
            }

            String file = fDir + "/" + name + ".cache";
            FileOutputStream fos = new FileOutputStream(file);
            try {
                // PNG is lossless, so Bitmap.compress ignores the quality value of 100.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            } finally {
                fos.close();
            }
        } catch (Exception e) {
            // ignore exception, cache cannot affect anything
        }
    }

    private static String buildCachePath(String key) {
        return Environment.getExternalStorageDirectory() + cacheDir + "/" + key + ".cache";
    }

    /**
     * Returns null when no root is set, storage is not mounted, the file is missing or decoding
     * throws. A file found on disk adds its key back to the list if absent, and a missing file
     * drops its key. w and h are passed to BitmapUtil.optimizeBitmap and are logged as the maximum
     * width and height.
     */
    public static Bitmap loadCachedImage(String url, int w, int h) {
        KTLog.v("KTImageCache", "loadCachedImage,url->" + url + ",maxW->" + w + ",maxH->" + h);
        if (cacheRoot == null) {
            return null;
        }
        String fileName = BitmapUtil.generateKey(url);
        KTLog.v("KTImageCache", "loadCachedImage,fileName->" + fileName);

        String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            return null;
        }

        try {
            File f = new File(buildCachePath(fileName));
            if (f.exists()) {
                synchronized (cachedKeys) {
                    if (!cachedKeys.contains(fileName)) {
                        cachedKeys.add(fileName);
                    }
                }
                return BitmapUtil.optimizeBitmap(f.toString(), w, h);
            } else {
                synchronized (cachedKeys) {
                    cachedKeys.remove(fileName);
                }
                return null;
            }

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the file path only when the key is listed, storage is mounted and the file exists.
     * Otherwise it returns "", and a key whose file is gone is removed from the list. The file
     * check runs while holding the list lock.
     */
    public static String getCachedImagePath(String url) {
        synchronized (cachedKeys) {
            String key = BitmapUtil.generateKey(url);
            if (cacheRoot != null && cachedKeys != null && cachedKeys.contains(key)
                    && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                String path = "";
                try {
                    File f = new File(Environment.getExternalStorageDirectory() + cacheDir + "/" + key + ".cache");
                    if (f.exists()) {
                        path = f.toString();
                    } else {
                        cachedKeys.remove(key);
                    }
                } catch (Exception e) {
                    KTLog.d("KTImageCache", "isImageCached failed", e);
                }
                return path;
            }
            return "";
        }
    }
}
