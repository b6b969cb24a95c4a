/*
 * Lazily creates one shared executor with a single worker and a fair queue of 20 waiting tasks. A
 * task submitted while the queue is full is rejected, which Persistence.commitAsync handles.
 * getStorageExecutor is synchronized so concurrent first calls build only one pool.
 */
package com.lanvotec.util;

import android.annotation.SuppressLint;
import android.os.Build;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class StorageExecutor {
    private static ThreadPoolExecutor storageExecutor;

    @SuppressLint("NewApi") public static final synchronized
            ThreadPoolExecutor getStorageExecutor() {
        if (storageExecutor == null) {
            storageExecutor = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS,
                    new ArrayBlockingQueue<Runnable>(20, true));
            // On SDK 9 and later the idle worker exits after 10 seconds and threads get a fixed
            // name.
            if (Build.VERSION.SDK_INT > 8) {
                storageExecutor.allowCoreThreadTimeOut(true);
                storageExecutor.setThreadFactory(new ThreadFactory() {
                    public Thread newThread(Runnable r) {
                        return new Thread(r, "ElmeTia Storage Thread");
                    }
                });
            }
        }
        return storageExecutor;
    }
}
