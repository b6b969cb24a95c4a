/*
 * Loads bitmaps by url or file path on a shared background pool and hands each result to its
 * ImageLoadListener on the thread of a shared Handler. load calls onStart at once, submit queues a
 * LoadTask, and the task runs loadBitmap, which tries the memory cache, then a local file, then
 * ImageCache, then the network, storing what it finds in the caches. The optional Processor is
 * applied to every returned bitmap while the caches keep the unprocessed one.
 */
package com.lanvotec.util.bitmap;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.lanvotec.imagecache.ImageCache;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BitmapLoader {
	
	private static ExecutorService executor;
    private boolean cancelled;
    private static Handler handler;
    private BitmapLoader.Processor processor;
    private MemoryCache memoryCache;
    private boolean useNetwork = true;
    private int maxWidth;
    private int maxHeight;
    
    @SuppressLint("NewApi")
	private static synchronized ExecutorService getExecutor() {
        // A second thread is made only once the queue is full, so tasks run one at a time until
        // 200 are waiting, and with two running and 200 queued the next one is rejected.
        if (executor == null) {
            // Shared by all loaders: at most two threads and 200 queued tasks. A rejected task is
            // reported by submit to its listener with a null bitmap.
            executor = new ThreadPoolExecutor(1, 2, 10, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(200));
            // allowCoreThreadTimeOut exists from API 9, so only on those versions is the idle core
            // thread let go after 10 seconds.
            if (Build.VERSION.SDK_INT > 8) {
            	((ThreadPoolExecutor) executor).allowCoreThreadTimeOut(true);
            }
            ((ThreadPoolExecutor) executor).setThreadFactory(new ThreadFactory() {
                public Thread newThread(Runnable r) {
                    return new Thread(r, "ElmeTia-Image-Load");
                }
            });
        }
        return executor;
    }

    
    
    public void setMaxSize(int w, int h) {
		maxWidth = w;
		maxHeight = h;
	}
    
	public BitmapLoader() {
        // The handler is static and made by the first constructor with new Handler(), which binds
        // it to that thread's Looper; the first loader must be built on a thread with a Looper,
        // and every listener of every loader is called on that thread.
        if (handler == null) {
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if (msg.obj != null) {
                        LoadResult result = (LoadResult) msg.obj;
                        if(result.listener != null) {
                        	result.listener.onLoaded(result.bitmap);
                            // Clearing the listener means a result delivers onLoaded at most once.
                            result.listener = null;
                        }
                    }
                }
            };
        }
    }

    public void setProcessor(Processor processor) {
		this.processor = processor;
	}

	private Bitmap loadBitmap(String url, int w, int h) {
		MemoryCache cache = memoryCache;
		
        Bitmap img = null;
        
        // check memory cache first
        img = getCached(url);
        // The memory cache holds the unprocessed bitmap, so hits here run the processor too.
        if(img != null) {
        	if(processor != null) {
        		img = processor.process(url, img);
        	}
        	return img;
        }
        
        String key = BitmapUtil.generateKey(url);
        // Any url not starting with "http" is read as a file path; if decoding gives null it still
        // falls through to the ImageCache and network steps.
        if(!url.startsWith("http")) { // this is file path
        	img = BitmapUtil.optimizeBitmap(url, w, h);
        	if(img != null) {
        		if(cache != null) {
    				cache.put(key, img);
    			}
        		
        		if(processor != null) {
        			img = processor.process(url, img);
        		}
        		return img;
        	}
        }
        
        img = ImageCache.loadCachedImage(url, w, h);
        if(img != null) {
        	if(cache != null) {
				cache.put(key, img);
			}
        	
        	if(processor != null) {
        		img = processor.process(url, img);
        	}
        	return img;
        }
        
        if (useNetwork) {
        	img = BitmapUtil.getBitmapFromUrl(url);
    		if (img != null) {
    			if(cache != null) {
    				cache.put(key, img);
    			}
    				
    			// Network images are also written to ImageCache so a later load can be served
    			// without the network.
    			ImageCache.cacheImage(url, img, true);
    			if(processor != null) {
            		img = processor.process(url, img);
            	}
    			return img;
    		}
        }
        
        return null;
    }
	
	/**
	 * get cached bitmap from url
	 * @param url the url of the bitmap
	 * @return bitmap if exist, otherwise return null
	 */
	public Bitmap getCached(String url) {
		String key = BitmapUtil.generateKey(url);
		MemoryCache cache = memoryCache;
		if(cache != null) {
			Bitmap img = cache.get(key);
			if(img != null) {
				return img;
			}
		}
		return null;
    }
	
	/**
	 * After cancel, submit drops new requests, so a listener already given onStart gets no
	 * onLoaded; with memoryCache null, loadBitmap and getCached skip the memory tier.
	 */
	public synchronized void cancel() {
        this.cancelled = true;
        this.notifyAll();
        if(memoryCache != null) {
        	memoryCache.clear();
        	memoryCache = null;
        }
    }

    private synchronized void submit(String url, int w, int h, ImageLoadListener listener) {
        if (!this.cancelled) {
            try {
                LoadTask task = new LoadTask(url, w, h, listener);
                getExecutor().execute(task);
            } catch (Exception e) {
                LoadResult result = new LoadResult();
                result.listener = listener;
                Message msg = new Message();
                msg.obj = result;
                handler.sendMessage(msg);
            }
        }
    }
    public void setMemoryCache(MemoryCache memoryCache) {
		this.memoryCache = memoryCache;
	}

	public void load(String url, int w, int h, ImageLoadListener listener) {
    	if(listener != null) {
    		listener.onStart();
    	}
    	submit(url, w, h, listener);
    }
    
    /**
     * Uses the size from setMaxSize, which is 0 by 0 until set.
     */
    public void load(String url, ImageLoadListener listener) {
    	load(url, maxWidth, maxHeight, listener);
	}

	public interface Processor {
        Bitmap process(String url, Bitmap bitmap);
    }

    class LoadTask implements Runnable {
        
    	private int width, height;
    	private String url;
        private ImageLoadListener listener;

        public LoadTask(String url, int w, int h, ImageLoadListener listener) {
            this.url = url;
            this.listener = listener;
            width = w;
            height = h;
        }

        public void run() {
            Bitmap img = null;
            // A null or blank url yields a null bitmap without touching any cache.
            if (this.url != null && this.url.trim().length() != 0) {
                img = BitmapLoader.this.loadBitmap(this.url, width, height);
               
            }

            LoadResult result = new LoadResult();
            result.bitmap = img;
            result.listener = listener;
            Message msg = new Message();
            msg.obj = result;
            handler.sendMessage(msg);
            listener = null; // 释放引用
        }
    }

    private class LoadResult {
    	private Bitmap bitmap;
    	private ImageLoadListener listener;
    }
}
