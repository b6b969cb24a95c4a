/*
 * Two-tier bitmap cache: a strong access-ordered map plus a map of soft references that takes what
 * the strong map evicts. Each public method locks on hardCache, and evictToSoft relies on its
 * caller holding that lock.
 */
package com.lanvotec.util.bitmap;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class MemoryCache {
	private HashMap<String, Bitmap> hardCache;
	private LinkedHashMap<String, SoftReference<Bitmap>> softCache;
	private int hardCapacity = 16;
	private int softCapacity = 16;
	
	public MemoryCache(int hard_capacity, int soft_capacity) {
		hardCapacity = hard_capacity;
		softCapacity = soft_capacity;
		hardCache = new LinkedHashMap<String, Bitmap>(hardCapacity / 2, 0.75f, true);
		softCache = new LinkedHashMap<String, SoftReference<Bitmap>>(softCapacity/2, 0.75f, true);
	}
	
	private void evictToSoft() {
		// Runs after each put, so the strong map holds at most hardCapacity minus one: with 16,
		// adding the 16th entry moves the least recently used one to the soft map, leaving 15.
		if(hardCache.size() >= hardCapacity) {
			Iterator<String> it = hardCache.keySet().iterator();
			if(it.hasNext()) {
				String key  =  it.next();
				Bitmap img = hardCache.get(key);
				hardCache.remove(key);
				if(img != null) {
					softCache.put(key, new SoftReference<Bitmap>(img));
					// The soft map keeps up to softCapacity entries, dropping its least recently
					// accessed one when over.
					if(softCache.size() > softCapacity) {
						it = softCache.keySet().iterator();
						if(it.hasNext()) {
							String softKey = it.next();
							softCache.remove(softKey);
						}
					}
				}
				
			} else {
				return;
			}
		}
	}
	
	public Bitmap get(String key) {
		synchronized (hardCache) {
			Bitmap img = hardCache.get(key);
			if(img != null) {
				hardCache.remove(key);
				hardCache.put(key, img);
				return img;
			}
		
			SoftReference<Bitmap> softRef = softCache.get(key);
			if(softRef != null) {
				img = softRef.get();
				// A soft hit is returned without being moved back to the strong map; a reference
				// the collector has cleared is removed.
				if(img != null) {
					return img;
				} else {
					softCache.remove(key);
				}
			}
		}
		return null;
	}
	
	
	public void put(String key, Bitmap value) {
		if(value != null) {
			synchronized (hardCache) {
				hardCache.put(key, value);
				evictToSoft();
			}
		}
	}
	
	public void clear() {
		synchronized (hardCache) {
			hardCache.clear();
			softCache.clear();
		}
	}
}
