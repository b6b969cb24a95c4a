/*
 * Produces an id string for the device: with a usable mac it is hashId of the mac, otherwise a
 * random UUID is hashed once and kept both in preferences under "uuid" and in a ".uuid" file in an
 * elmetia folder on external storage. Preferences are read first; when they are empty the file is
 * used if storage is mounted, and a value found there is copied into preferences, while a value
 * found only in preferences is written to the file if the file is missing. writeFile writes
 * cachedId, so cachedId must be set before each write.
 */
package com.lanvotec.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class DeviceIdHasher {
	private static String cachedId = null;
	private static File uuidFile = null;
	
	public synchronized static String getDeviceId(Context context, String mac) {
		String uuid = null;
		// An empty mac or one equal to the literal compared here takes the stored-id path instead
		// of hashing the mac.
		if(TextUtils.isEmpty(mac) || mac.equals("00:00:00:00:00:00")) {
			cachedId = Persistence.getPreferences(context).getString("uuid", null);
			if(TextUtils.isEmpty(cachedId)) {
				if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					uuid = UUID.randomUUID().toString();
					cachedId = hashId(uuid);
					SharedPreferences.Editor editor = Persistence.getEditor(context);
					editor.putString("uuid", cachedId);
					Persistence.commitAsync(editor);
				} else {
					uuidFile = new File(Environment.getExternalStorageDirectory() + "/elmetia", ".uuid");
					if(uuidFile.exists()) {
						try {
							cachedId = readFile(uuidFile);
							if(!TextUtils.isEmpty(cachedId)) {
								SharedPreferences.Editor editor = Persistence.getEditor(context);
								editor.putString("uuid", cachedId);
								Persistence.commitAsync(editor);
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					// No file, or one that is empty or unreadable: a new id is made.
					if(TextUtils.isEmpty(cachedId)) {
						uuid = UUID.randomUUID().toString();
						cachedId = hashId(uuid);
						try {
							writeFile(uuidFile);
						} catch (IOException e) {
							e.printStackTrace();
						}
						SharedPreferences.Editor editor = Persistence.getEditor(context);
						editor.putString("uuid", cachedId);
						Persistence.commitAsync(editor);
					}
				}
			} else {
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					uuidFile = new File(Environment.getExternalStorageDirectory() + "/elmetia", ".uuid");
					if(!uuidFile.exists()) {
						try {
							writeFile(uuidFile);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		} else {
			cachedId = hashId(mac);
		}
		
		return cachedId;
	}
	
	private static String readFile(File file) throws IOException {
		RandomAccessFile f = new RandomAccessFile(file, "r");
		byte[] bytes = new byte[(int) f.length()];
		f.readFully(bytes);
		f.close();
		return new String(bytes);
	}
	
	private static void writeFile(File file) throws IOException {
		new File(Environment.getExternalStorageDirectory() + "/elmetia").mkdirs();
		FileOutputStream outputStream = new FileOutputStream(file);
		try {
			outputStream.write(cachedId.getBytes());
		} finally {
			outputStream.close();
		}
	}

	/**
	 * Joins the Build fields with s before hashing, so the same s on a different device model or
	 * build gives a different id.
	 */
	public static String hashId(String s) {
    	String w = Build.BOARD + 
    			Build.BRAND + 
    			Build.CPU_ABI + 
    			Build.DEVICE + 
    			Build.DISPLAY + 
    			Build.HOST + 
    			Build.ID + 
    			Build.MANUFACTURER + 
    			Build.MODEL + 
    			Build.PRODUCT + 
    			Build.TAGS + 
    			Build.TYPE + 
    			Build.USER +
    			s; 
		return HashUtils.hash(w);
    }
}
