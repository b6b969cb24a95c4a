/*
 * Static helpers: toasts with a custom layout posted to the main thread, small-screen detection in
 * dp, opening a URL with ACTION_VIEW, and checks for empty or blank strings. Others give a lazily
 * created shared BoundedCache, an "Unsupported Feature" error and an RSA check of a signature over
 * fixed text. The last converts "%@" placeholders into positional format specifiers. The toast and
 * URL helpers use ElmeTiaCore.getContext() as their context.
 */
package com.elmetia.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvotec.util.BoundedCache;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.RSA;
import com.elmetia.core.ElmeTiaCore;
import com.elmetia.open.KTError;
import com.elmetia.res.ids.LayoutIds;

/**
 * Assorted utility functions.
 *
 */
public class ToolUtils {
	/**
	 * Short toast, centered, with no vertical offset.
	 */
	public final static void showToast(int messageId) {
		showToast(messageId, 0, Gravity.CENTER);
	}

	public final static void showToast(String message) {
		showToast(message, 0, Gravity.CENTER);
	}

	/**
	 * If the core context is null, the string is not resolved and nothing is shown.
	 */
	public final static void showToast(int messageId, int offsetY, int g) {
		Context ctx = ElmeTiaCore.getContext();
		if (null != ctx) {
			String msg = ctx.getString(messageId);
			showToast(msg, offsetY, g);
		}
	}

	public final static void showToast(String message, int offsetY, int g) {
		showToastMessage(ElmeTiaCore.getContext(), message, Toast.LENGTH_SHORT, offsetY, g);
	}

	/**
	 * Shows a toast with a custom text view on the main thread.
	 */
	private final static void showToastMessage(final Context context, final String msg, final int duration,
			final int offSetY, final int gravity) {
		// A null context or an empty message shows nothing. The Handler on the main looper runs
		// the toast there whatever thread calls this. The context is cast to Activity when the
		// message runs, and offSetY is converted from dip to px.
		if (null != context && !TextUtils.isEmpty(msg)) {
			Handler uiHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {

				public boolean handleMessage(Message message) {
					TextView tvResult = (TextView) ((Activity) context).getLayoutInflater().inflate(LayoutIds.toast, null);
					tvResult.setText(msg);
					Toast toast = new Toast(context);
					toast.setGravity(gravity, 0, SysUtils.dip2px(context, offSetY));
					toast.setDuration(duration);
					toast.setView(tvResult);
					toast.show();
					return false;
				}
			});
			uiHandler.sendEmptyMessage(0);
		}
	}

	public static boolean isSmallScreen(Context context) {
		if (context != null) {
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			// E.g. 480x800 px at density 1.5 is 320x533.3 dp; in portrait 320 <= 320 holds but
			// 533.3 > 480, so the result is false.
			float wdp = dm.widthPixels / dm.density;
			float hdp = dm.heightPixels / dm.density;
			KTLog.v("KTUtils", "wdp=" + wdp + ",hdp=" + hdp);
			if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				return wdp <= 320 && hdp <= 480;
			} else {
				return hdp <= 320 && wdp <= 480;
			}
		}
		return false;
	}

	public static void openUrl(String url) {
		if (!TextUtils.isEmpty(url)) {
		    url = url.trim();
			try {
				// Any exception from parsing the Uri or starting the activity, such as no app
				// handling the URL, is swallowed.
				Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				ElmeTiaCore.getContext().startActivity(it);
			} catch (Exception e) {

			}
		}
	}

	public static boolean isEmpty(String str, boolean isTrim) {
		if (isTrim) {
			// With isTrim, a whitespace-only string such as "  " also counts as empty.
			return TextUtils.isEmpty(str) || str.trim().length() == 0;
		} else {
			return TextUtils.isEmpty(str);
		}
	}

	/**
	 * Returns true if the string is null, empty or only whitespace.
	 */
	public static boolean isBlank(String str) {
		return isEmpty(str, true);
	}

	private static BoundedCache cache;
	public synchronized static BoundedCache getCache() {
	    // Created on the first call; the method is synchronized, so concurrent callers get the
	    // same instance.
	    if(null == cache) {
	      cache = new BoundedCache(60, 1);
	    }
	    return cache;
	}

	public synchronized static KTError createUnsupportedError() {
		String desc = "Unsupported Feature";
		KTError err = new KTError(desc, desc, desc);
		err.code = 11105;
		return err;
	}

	/**
	 * 
	 * Verify string signature by elmetia public key
	 * @param signature the signature to verify
	 * @return true if the verifying is passed
	 */
	public static boolean verifySignature(String signature) {
        // A null or empty signature fails without calling RSA. Otherwise the signature is checked
        // over the fixed text "elmetia", encoded as UTF-8, with the embedded public key.
        if (!TextUtils.isEmpty(signature)) {
            
            String content = "elmetia";
            String publicKey = "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBANBVHU11EZ+qjkDBXRoSp1xqRLMjS2KcPxlq+UXHXwmskGhs8s6cjlaYikAk9jcGZkMyJDSGweSx6/9JyKoV3GMCAwEAAQ==";
            
            return RSA.verifySign(content, signature, publicKey, "utf-8");
            
        }else {
            
            return false;
        }
	}

	/**
	 * Converts each "%@" placeholder into a positional "%n$s" format specifier.
	 */
	public static String formatPlaceholders(String str) {

		if (str == null) {
			return null;
		}

		// count numbers the placeholders from 1; e.g. "Hi %@, %@%" becomes "Hi %1$s, %2$s%".
		int count = 0;
		String newString = "";
	    for(int i=0; i<str.length(); i++)
	    {
	        char firstChar = str.toCharArray()[i];
	        if (firstChar == '%') {
	            if(i+1 < str.length()) {
	            	char secondChar = str.toCharArray()[i+1];

	            	// i++ skips the '@'. A '%' followed by any other character, or at the end of
	            	// the string, is copied as is, so "%d" stays "%d".
	            	if (secondChar == '@') {  
	            		i++;
	            		count++;
	                    newString += "%" + count + "$s";
                    }
                    else
                        newString += firstChar;
	            }
	            else
                    newString += firstChar;
	        }
            else
                newString += firstChar;
	    }
	    return newString;
	}
}
