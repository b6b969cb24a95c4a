/*
 * Offers a popup menu of screenshot choices and delivers the resulting image to a
 * ScreenshotListener. getScreenshot resolves a fixed JPEG file, either in the directory from
 * LanvotecInternal or, after Tools.ensureJpegScreenshot, in the app files directory. It then
 * reports the file's Uri, with a decoded bitmap unless only the path was asked for.
 * showScreenshotMenu removes items whose feature flags are off and sizes the popup to the items
 * left. It sends "take screenshot" to getScreenshot and "open file" to GetPhotoActivity. One
 * dialog at a time is kept in the static menuDialog.
 */
package com.elmetia.tools;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.activity.GetPhotoActivity;
import com.elmetia.activity.ImagePickListener;
import com.elmetia.activity.ImagePickerHolder;
import com.elmetia.core.LanvotecInternal;
import com.elmetia.core.ElmeTiaCore;
import com.elmetia.core.page.PageUtils;
import com.elmetia.open.LanvotecFeatureManager;
import com.elmetia.res.ids.DimenIds;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.MenuIds;
import com.elmetia.res.ids.ViewIds;
import com.elmetia.widget.menu.MenuAdapter2;
import com.elmetia.widget.menu.MenuConfig;
import com.elmetia.widget.menu.MenuDialog;

import java.io.File;

public class ScreenshotMenu {
	private static MenuDialog menuDialog;

	/**
	 * Calls the listener synchronously, always with fromType 1. On failure it reports a null
	 * bitmap and a null Uri; with pathOnly the bitmap is null but the Uri is set.
	 */
	public static void getScreenshot(final Activity activity, boolean pathOnly, ScreenshotListener listener) {
		boolean prepareScreenshotSuccess = false;
		File f = null;
		String screenshotPath = LanvotecInternal.getScreenshotDir();
		// With a configured directory, success depends only on the file already existing there.
		// Otherwise ensureJpegScreenshot must succeed and the file must exist under getFilesDir.
		if (screenshotPath != null) {
			prepareScreenshotSuccess = true;
			f = new File(screenshotPath + "/" + "ElmeTia_screenshot.jpg");
		} else {
			prepareScreenshotSuccess = Tools.ensureJpegScreenshot(activity);
			String filedir = activity.getFilesDir() + "";
			f = new File(filedir + "/" + "ElmeTia_screenshot.jpg");
		}

		String saveFilePath = f.toString();
		
		if (f.exists() && prepareScreenshotSuccess) {
			final Uri uri = Uri.fromFile(new File(saveFilePath));
			if (pathOnly) {
				listener.onScreenshotReady((byte) 1, null, uri);
			} else {
				// Decodes the file through optimizeBitmap with limits of 1024 by 1024.
				Bitmap img = BitmapUtil.optimizeBitmap(f.toString(), 1024, 1024);
				listener.onScreenshotReady((byte) 1, img, uri);
			}
		} else { // screencapture failed
			listener.onScreenshotReady((byte) 1, null, null);
		}
	}
	
	public static void showScreenshotMenu(final Activity activity, View anchorView, boolean hasCloseAni,
			boolean pathOnly, ScreenshotListener listener) {
	    // Both a listener and an anchor are required; without either, nothing is shown.
	    if(listener == null || anchorView == null){
	        return;
	    }
		if (menuDialog != null) {
			menuDialog.dismiss();
			menuDialog = null;
		}
		
		MenuInflater mi = activity.getMenuInflater();
		MenuAdapter2 menu = new MenuAdapter2(activity);
		mi.inflate(MenuIds.screenshotMenu, menu);
		
		int idTakeScreenshot = ViewIds.takeScreenshot;
		int idOpenFile = ViewIds.openFile;
		int height = activity.getResources().getDimensionPixelSize(DimenIds.screenshotMenuHeight);
		
		int offset = 6;//px
		
		// menuSize starts at 3 and drops by one for each removed item. The height is scaled by
		// menuSize/3, multiplying before the integer divide; e.g. 300 px with one item removed
		// gives 300*2/3 = 200.
		int menuSize = 3;
		// Feature 4096 keeps the "open file" item and feature 2048 keeps "take screenshot".
		if(!LanvotecFeatureManager.hasFeature(4096L)){
			menu.removeItem(ViewIds.openFile);
			menuSize--;
		}
		if(!LanvotecFeatureManager.hasFeature(2048L)){
			menu.removeItem(ViewIds.takeScreenshot);
			menuSize--;
		}
		
		height = height*menuSize/3;
		
		MenuConfig cfg = new MenuConfig();
		cfg.style.cancelLayoutRes = LayoutIds.screenshotMenuItemAlt;
		cfg.style.layoutRes = LayoutIds.screenshotMenuItem;
		cfg.layoutRes = LayoutIds.screenshotMenu;
		cfg.menu = menu;
		
		// The width is the anchor's width minus offset on each side; e.g. a 480 px anchor gives
		// 468.
		menuDialog = MenuDialog.create(activity, cfg, anchorView.getWidth()-2*offset, height,
				new MenuDialog.Listener() {

					public void onItemClick(MenuDialog menu, MenuItem item) {
						int id = item.getItemId();
						// Plays sound 1, then captures. The wrapping listener shows the image
						// source for the Uri before forwarding the result to the caller's
						// listener.
						if (id == idTakeScreenshot) {
							SoundPlayer.playSound(1);
							getScreenshot(activity, pathOnly, new ScreenshotListener() {
								
								@Override
								public void onScreenshotReady(byte fromType, Bitmap bitmap, Uri uri) {
									PageUtils.showImageSource(activity.getContentResolver(), uri);
									listener.onScreenshotReady(fromType, bitmap, uri);
								}
							});
						} else if (id == idOpenFile) {
							Intent intent = new Intent();
							// The "path_only" extra is added only when pathOnly is true.
							if (pathOnly) {
								intent.putExtra("path_only", true);
							}
							intent.setClass(activity, GetPhotoActivity.class);
							ImagePickListener imagePickListener = new ImagePickListener(){

								@Override
								public void onImageSelected(Bitmap responseBitmap,
										Uri uri) {
									listener.onScreenshotReady((byte) 1, responseBitmap, uri);
								}
							};
							// startActivity cannot carry a listener object, so it is left in the
							// static holder for GetPhotoActivity to use.
							ImagePickerHolder.listener = imagePickListener;
							activity.startActivity(intent);
						}
					}

					public void onCancel(MenuDialog menu) {
					}
				});

		
		View finalAnchorView = anchorView == null ? activity.getWindow().getDecorView() : anchorView;
		// Orientation comes from ElmeTiaCore's context cast to Activity, not from the activity
		// parameter. In portrait the menu shifts right by offset and up by its own height; in
		// landscape it has no x shift and rises by its height plus offset.
		if(((Activity) ElmeTiaCore.getContext()).getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			menuDialog.showAsDropDown(finalAnchorView, offset, -menuDialog.getHeight());
		}else{
			menuDialog.showAsDropDown(finalAnchorView, 0, -menuDialog.getHeight()-offset);
		}
	}
	
	public interface ScreenshotListener {
	    public void onScreenshotReady(byte fromType, Bitmap bitmap, Uri uri);
	}
}
