/*
 * Gathers unrelated static helpers: screenshot capture, relative-time text, a 300 ms repeat-call
 * guard, per-user friend-request counts, GL-thread dispatch, browser detection and password
 * checks. Screenshots are made in two stages. takeScreenshot queues captureScreenshotInGLThread on
 * a GLSurfaceView's thread, which saves native pixels to a raw file on a background thread or,
 * failing that, saves the drawing cache as JPEG. ensureJpegScreenshot later turns the raw file
 * into that JPEG, and deleteScreenshotFiles removes both files. lastCallTime is the only mutable
 * state the class keeps.
 */
package com.elmetia.tools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.lanvotec.util.KTLog;
import com.lanvotec.util.Persistence;
import com.elmetia.core.CommunityController;
import com.elmetia.core.ElmeTiaCore;
import com.elmetia.login.KTLoginManager;
import com.elmetia.res.ids.StringIds;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class Tools {
	
	/**
	 * Returns String.length(), so an empty string gives 0 while null gives -1.
	 */
	@SuppressLint({ "NewApi", "NewApi" }) 
	public static int textLength(String title){
		
		int len = -1;
		
		if(title != null){
			len = title.length();
		}
		
		return len;
	}
	
	/**
	 * Searches the view tree depth-first in child order, the root included. It returns the first
	 * GLSurfaceView or subclass it finds, or null when there is none or the root is null.
	 */
	private static GLSurfaceView findGLSurfaceView( View parentView) {
		if(parentView == null) {
			return null;
		}
		if(GLSurfaceView.class.isAssignableFrom(parentView.getClass())) {//找到glView
			return (GLSurfaceView) parentView;
		}else if(ViewGroup.class.isAssignableFrom(parentView.getClass())){
			ViewGroup vg = (ViewGroup)parentView;
			int cnt = vg.getChildCount();
			for (int i=0; i<cnt; i++) {
				View v = vg.getChildAt(i);
				GLSurfaceView glView = findGLSurfaceView(v);
				if(glView != null) {
					return glView;
				}
			}
		}
		return null;
	}
	
	
	/**
	 * 
	 * take a screenshot of the current screen; always returns null
	 * 
	 * */
	public static Bitmap takeScreenshot(final Activity activity)
	{
		View root = activity.getWindow().getDecorView();
		GLSurfaceView glView = findGLSurfaceView(root);
		// The capture is queued on the GL view's thread, so this method returns before any file
		// exists. Without a GL view, the controller is only marked as needing an update and
		// nothing is written here.
		if(glView != null) {//gl界面
			glView.queueEvent(new Runnable() {
				
				public void run() {
					Tools.captureScreenshotInGLThread(activity);
				}
			});
		}else {
			CommunityController.getInstance().markNeedsUpdate();
		}
		
		return null;
	}
	
	/**
	 * 截屏并保存到文件（GL数据存为raw文件，否则存为jpeg文件）
	 * @param context
	 */
	public static void captureScreenshotInGLThread( Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// A non-null result is later decoded by ensureJpegScreenshot as 4 bytes per pixel in
		// bottom-up row order. A null result falls through to the drawing-cache capture.
		byte[] data = getGLScreenshot(dm.widthPixels, dm.heightPixels);//gl获取的bitmap是倒过来的
		if(data != null) {
			saveRawScreenshot(context, data);
		}else {
			// On this path the context must be an Activity. The cache is copied into a new bitmap
			// before caching is turned off, so the image outlives the cache.
			View root = ((Activity)context).getWindow().getDecorView(); 
			root.setDrawingCacheEnabled(true);
			root.buildDrawingCache();
			Bitmap bitmap = Bitmap.createBitmap(root.getDrawingCache());
			bitmap = rotateBitmap(bitmap);
			root.setDrawingCacheEnabled(false);
			
			try{
				String filedir = "ElmeTia_screenshot.jpg";
				OutputStream stream =  context.openFileOutput(filedir, Context.MODE_PRIVATE);
				try {
					bitmap.compress(Bitmap.CompressFormat.JPEG, 60, stream);
				} finally {
					stream.close();
				}
			}catch(Exception e){
				KTLog.e(  "Lanvotec Tools", "doScreenShotInGLThread failed", e);
				
			}
		}
		
	}
	
	private static void saveRawScreenshot( final Context context, final byte[] data) {
		if(data == null) {
			return;
		}
		// The write runs on a new thread rather than the GL thread. The file name matches the one
		// ensureJpegScreenshot and deleteScreenshotFiles look for.
		new Thread() {
			@Override
			public void run() {
				context.getResources().getDisplayMetrics();
				try{
					OutputStream stream =  context.openFileOutput("lanvotec_screenshot.raw", Context.MODE_PRIVATE);
					stream.write(data);
					stream.flush();
					stream.close();
					
					System.gc();//省点内存
				}catch(Exception e){
					KTLog.e(  "Lanvotec Tools", "convertAndSaveScreenshot failed", e);
				}
			};
		}.start();
	}
	
	/**
	 * Returns true when the JPEG already exists or was just made from the raw file. Returns false
	 * when neither file exists or the conversion throws. The raw data is sized from the current
	 * display metrics, so it must have been captured at those dimensions.
	 */
	public static boolean ensureJpegScreenshot(Context context) {
		//有可能已经生成了jpg文件
		File screenshotFile = new File(context.getFilesDir()+"/"+"ElmeTia_screenshot.jpg");
		if(!screenshotFile.exists()) {
			screenshotFile = new File(context.getFilesDir()+"/"+"lanvotec_screenshot.raw");
			if(screenshotFile.exists()) {//转换为jpeg
				try{
					InputStream input = new FileInputStream(screenshotFile);
					
					DisplayMetrics dm = context.getResources().getDisplayMetrics();
					int[] colors = new int[dm.widthPixels * dm.heightPixels];
					byte[] pixels = new byte[4*dm.widthPixels * dm.heightPixels];
					input.read(pixels);
					input.close();
					
					//gl读出来的图需要翻转
					for(int i=0; i<dm.heightPixels; i++) {
						for(int j=0; j<dm.widthPixels; j++) {
							colors[i*dm.widthPixels+j] |= (pixels[4*((dm.heightPixels-i-1)*dm.widthPixels+j)]&0xff)<<16;//r
							colors[i*dm.widthPixels+j] |= (pixels[4*((dm.heightPixels-i-1)*dm.widthPixels+j)+1]&0xff)<<8;//g
							colors[i*dm.widthPixels+j] |= (pixels[4*((dm.heightPixels-i-1)*dm.widthPixels+j)+2]&0xff);//b
							colors[i*dm.widthPixels+j] |= (pixels[4*((dm.heightPixels-i-1)*dm.widthPixels+j)+3]&0xff)<<24;//alpha
						}
					}
					
					pixels = null;
					
					Bitmap bitmap = Bitmap.createBitmap(colors, dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
					bitmap = rotateBitmap(bitmap);
					
					
					OutputStream stream =  context.openFileOutput("ElmeTia_screenshot.jpg", Context.MODE_PRIVATE);
					try {
						bitmap.compress(Bitmap.CompressFormat.JPEG, 60, stream);
					} finally {
						stream.close();
					}
				}catch(Exception e) {
					KTLog.w( "LanvotecScreenshot", "Generate JPEG file failed!");
					return false;
				}
			}else {
				KTLog.w( "LanvotecScreenshot", "Generate JPEG file failed!");
				return false;
			}
		}
		return true;
	}

	/**
	 * Removes the JPEG and the raw screenshot file if they exist; the result of each delete is not
	 * checked.
	 */
	public static void deleteScreenshotFiles(Context context) {
		File f = new File(context.getFilesDir()+"/"+"ElmeTia_screenshot.jpg");
		if(f.exists()) {
			f.delete();
		}
		
		f = new File(context.getFilesDir()+"/"+"lanvotec_screenshot.raw");
		if(f.exists()) {
			f.delete();
		}
	}
    
	static native byte[] getGLScreenshot(int width, int height);
	
	
	/**
	 * Rotates by CommunityController's rotation in degrees only when that value is positive; zero
	 * or a negative value returns the source unchanged.
	 */
	private static Bitmap rotateBitmap(Bitmap src) {
		
		float rotationValue = CommunityController.getRotation();
		
		if (rotationValue > 0) {
			Matrix matrix = new Matrix();
			matrix.preRotate(rotationValue);
			Bitmap bitmap = null;
			bitmap = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
			return bitmap;
		}
		return src;
	}
	
	/**
	 * Year difference over 1 gives the full date. A difference of 1 gives the lastYear prefix plus
	 * the short date. Within the year: 2 or more days back gives the short date, and 1 day back gives
	 * yesterday plus HH:mm. Otherwise, over an hour gives HH:mm, over five minutes gives "minutes
	 * ago", and anything less gives "just now".
	 */
	public static String formatRelativeTime(Context context, long time) {
		String fTime = null;
		// splan is the number of milliseconds elapsed since the time. A future time on the same
		// day makes it negative, which leads to the just-now text.
		long splan = System.currentTimeMillis() - time;
		Calendar calendar = Calendar.getInstance();
		int sysYear = calendar.get(Calendar.YEAR);
		int nowDay = calendar.get(Calendar.DAY_OF_YEAR);
	
		calendar.setTime(new Date(time));
		int curYear = calendar.get(Calendar.YEAR);
		int serverDay = calendar.get(Calendar.DAY_OF_YEAR);
	
		Date date = new Date(time);
		int curHour = calendar.get(Calendar.HOUR_OF_DAY);
		int curMiu = calendar.get(Calendar.MINUTE);
		int curSec = calendar.get(Calendar.SECOND);
		long curNow = curHour * 60 * 60 * 1000 + curMiu  * 60 * 1000 + curSec * 1000;
		fTime = DateFormatter.formatDate(context, date);
		if ((sysYear - curYear) > 1) {
			fTime = DateFormatter.formatDate(context, date);
		} else if ((sysYear - curYear) == 1) {
			fTime = context.getString(StringIds.lastYear) + DateFormatter.formatShortDate(context, date);
		} else {
			if (((nowDay - serverDay) >= 2) || ((nowDay == 2) && (serverDay == 365))) {
				fTime = DateFormatter.formatShortDate(context, date);
			} else if (((nowDay - serverDay) == 1) || ((nowDay == 1) && (serverDay == 365))) {
				fTime = context.getString(StringIds.yesterday) + DateFormatter.formatHourMinute(context, date);
			} else {
				// Example: a time 10 minutes earlier on the same day gives splan 600000, which is
				// above 300000, so the minutes-ago text is filled with 600000/1000/60 = 10.
				if (splan>3600*1000) {
					fTime = DateFormatter.formatHourMinute(context, date);
				} else if(splan>300*1000) {
					String s = context.getString(StringIds.minutesAgo);
					s = String.format(ToolUtils.formatPlaceholders(s), (splan/1000/60));
					
					return s;
				} else {
					String s = context.getString(StringIds.justNow);
					return s;
				}
			}
		}
		return fTime;
	}
	
	/**
	 * Holds the time of the last call that isRapidRepeat accepted. It starts at 0, so the first
	 * call is never rapid.
	 */
	private static long lastCallTime;
	
	/**
	 * 判断是否连续快速重复调用接口
	 */
	public static boolean isRapidRepeat() {
		long time = System.currentTimeMillis();
		long timeD = time - lastCallTime;
		// A call counts as rapid when it comes 1 to 299 ms after the last accepted call, and
		// rejected calls leave lastCallTime unchanged. Example: calls at 1000, 1200 and 1350 give
		// false, true and false, because 1350-1000 = 350.
		if ( (0 < timeD) && (timeD < 300)) {
			return true;
		} else {
			lastCallTime = time;
			return false;
		}
	}
	
	/**
	 * Returns null when the app has no meta-data at all, and an empty string when the
	 * ELMETIA_LOCK_LOGINTYPE entry is absent or the package lookup fails. Otherwise it returns the
	 * entry's value converted to a string.
	 */
	public static String getLoginType() {
		Context context = ElmeTiaCore.getContext();
		String channel = "";
		try {
			ApplicationInfo appi = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (null == appi.metaData) return null;
			Object bundle = appi.metaData.get("ELMETIA_LOCK_LOGINTYPE");
			if (null != bundle) {
				channel = bundle + "";
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return channel;
	}
	
	/** 好友请求数的读取 */
	public static final int getFriendRequestNum(Context context) {
		// Counts are stored per logged-in user under a key ending with the user id; with no user
		// logged in, the count reads as 0.
		if (!KTLoginManager.isLoggedIn()) {
			return 0;
		}

		SharedPreferences sp = Persistence.getPreferences(context);

		return sp.getInt("kt_friendrequest_num"	+ KTLoginManager.getLoginUser().userId, 0);
	}

	public static final void setFriendRequestNum(Context context, int num) {
		if (!KTLoginManager.isLoggedIn()) {
			return;
		}

		// Negative counts are stored as 0, and nothing is saved when no user is logged in.
		if (num < 0) {
			num = 0;
		}

		SharedPreferences sp = Persistence.getPreferences(context);

		SharedPreferences.Editor editor = sp.edit();

		editor.putInt("kt_friendrequest_num"	+ KTLoginManager.getLoginUser().userId, num);
		
		Persistence.commitAsync(editor);
	}
	
	/**
	 * Tries three routes in order: the cocos2d-x activity's runOnGLThread found by reflection,
	 * then a GLSurfaceView under the activity's decor view, then running the task directly on the
	 * calling thread.
	 */
	public static void runOnGLThread(Activity activity, Runnable runnable) {
		if(runnable == null) {
			return;
		}
		
		//cocos2dx环境下
		try{
			Class cocosClass = Class.forName("org.cocos2dx.lib.Cocos2dxActivity");
			if(cocosClass != null) {
				Method methodGetContext = cocosClass.getMethod("getContext");
				if(methodGetContext != null) {
					Object obj = methodGetContext.invoke(null);
					if(obj != null) {
						Method methodRunOnGLThread = obj.getClass().getMethod("runOnGLThread", Runnable.class);
						if(methodRunOnGLThread != null) {
							KTLog.i("Tools","doTaskInGLThread:cocos2dx");
							methodRunOnGLThread.invoke(obj, runnable);
							
							return;
						}
					}
				}
			}
		}catch(Exception e) {
			// Any reflection failure, such as the cocos2d-x class being absent, is only logged,
			// and control falls through to the next route.
			KTLog.i("Tools",e.getMessage());
		}

		if(activity != null) {
			View root = activity.getWindow().getDecorView();
			GLSurfaceView glView = findGLSurfaceView(root);
			if(glView != null) {
				KTLog.i("Tools","doTaskInGLThread:GLSurfaceView");
				glView.queueEvent(runnable);
				return;
			}
		}

		KTLog.i("Tools","doTaskInGLThread:Non-GLThread");
		
		runnable.run();
	}
	
	public static boolean hasBrowser(Context context) {
		PackageManager pm = context.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		Uri uri = Uri.parse("http://");
		intent.setData(uri);
		
		List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.GET_INTENT_FILTERS);
		int size = (null == list) ? 0 : list.size();
		
		if (size <= 0) {
			Toast.makeText(context, "未检测到浏览器", Toast.LENGTH_SHORT).show();
		}
		
		return size > 0;
	}
	
	//密码检查
	public static boolean checkPassword(Context context, String password) {
		// A valid password has 6 to 18 characters, each an ASCII letter, digit or underscore.
		// Null, empty or out-of-range input shows a length hint filled with 6 and 18, and bad
		// characters show a separate message. Example: "abc_12" passes, while "abc-12" fails the
		// character check.
		if (password == null || password.length() < 1) {
			String temp = context.getString(StringIds.passwordLengthHint);
	        String showText = String.format(ToolUtils.formatPlaceholders(temp), 6, 18);

			ToolUtils.showToast(showText);
			return false;
		}

		if ((textLength(password) > 18) || (textLength(password) < 6) ) {
			String temp = context.getString(StringIds.passwordLengthHint);
	        String showText = String.format(ToolUtils.formatPlaceholders(temp), 6, 18);
			ToolUtils.showToast(showText);
			return false;
		}

		if (!password.matches("^[a-zA-Z0-9_]+$")) {
			ToolUtils.showToast(StringIds.passwordInvalidChars);
			return false;
		}
		return true;
	}
	
}
