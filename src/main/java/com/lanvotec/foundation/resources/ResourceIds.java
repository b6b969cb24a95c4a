/*
 * Looks up resource ids at runtime by fixed "lanvotec_"-prefixed names in the host application's
 * package, so library code can use resources that the app supplies. loadResourceIds fills the
 * static int fields of the nested holder classes through Resources.getIdentifier. Until it has
 * run, every field is 0. getIdentifier also returns 0 for any name or type it cannot find, so a
 * missing resource shows up as a 0 id rather than an error at load time.
 */
package com.lanvotec.foundation.resources;

import android.content.Context;
import android.content.res.Resources;

public class ResourceIds {
	/**
	 * Ids of resource type "id", resolved from names such as "lanvotec_dialog_title".
	 */
	public final static class ViewIds{
		public static int dialogTitleContainer;
		public static int dialogTitle;
		public static int dialogMessage;
		public static int dialogPositiveButton;
		public static int dialogNegativeButton;
		public static int dialogContentView;
		public static int pullRefreshViewImage;
		public static int pullRefreshViewProgress;
		public static int menuDialogTitle;
		public static int menuDialogItemList;
		public static int menuDialogItemText;
		public static int menuDialogItemIcon;
		public static int menuDialogItemButton;
		public static int menuDialogCancel;
		public static int shareTargetIcon;
		public static int shareTargetName;
		public static int shareTargetGrid;
		public static int shareCancel;
	}
	/**
	 * Ids of resource type "dimen"; each holds a resource id, not a pixel size.
	 */
	public final static class DimenIds{
		public static int pullViewFontSize;
		public static int foundationSmall;
		public static int foundationSpacing;
		public static int foundationSpacingBig;
		public static int foundationSpacingSuperBig;
		public static int dialogListViewHeight;
		public static int dialogListViewItemHeight;
	}
	/**
	 * Id of a resource of type "array".
	 */
	public final static class ArrayIds{
		public static int invalidDeviceIds;
	}
	/**
	 * Ids of resources of type "integer". FoundationConfig passes these ids to
	 * Resources.getInteger to read the image size limits.
	 */
	public final static class IntegerIds{

		public static int maxImageHeight;
		public static int maxImageWidth;
	}
	/**
	 * Id of a resource of type "drawable".
	 */
	public final static class DrawableIds{
		public static int pullRefreshViewArrow;
		
	}
    /**
     * Id of a resource of type "layout".
     */
    public final static class LayoutIds{
    	public static int pullRefreshHeadLayout;
    	}
    
	/**
	 * Every lookup uses context.getPackageName(), so the named resources must belong to the
	 * application's own package. Calling again overwrites every field with a fresh lookup, and a
	 * name that is not found stores 0.
	 */
	public static void loadResourceIds(Context context){
		Resources resources=context.getResources();
		String packageName=context.getPackageName();
		ArrayIds.invalidDeviceIds=resources.getIdentifier("lanvotec_invalid_deviceids", "array", packageName);

		DimenIds.dialogListViewHeight=resources.getIdentifier("lanvotec_dialog_listview_height", "dimen", packageName);
		DimenIds.dialogListViewItemHeight= resources.getIdentifier("lanvotec_dialog_listview_item_height", "dimen", packageName);
		DimenIds.pullViewFontSize=resources.getIdentifier("lanvotec_foundation_pull_view_font_size", "dimen", packageName);
		DimenIds.foundationSmall=resources.getIdentifier("lanvotec_foundation_small", "dimen", packageName);
		DimenIds.foundationSpacing= resources.getIdentifier("lanvotec_foundation_spacing", "dimen", packageName);
		DimenIds.foundationSpacingBig= resources.getIdentifier("lanvotec_foundation_spacing_big", "dimen", packageName);
		DimenIds.foundationSpacingSuperBig=resources.getIdentifier("lanvotec_foundation_spacing_superbig", "dimen", packageName);

        DrawableIds.pullRefreshViewArrow= resources.getIdentifier("lanvotec_pull_refreshview_arrow","drawable", packageName);
		
		ViewIds.dialogContentView= resources.getIdentifier("lanvotec_dialog_contentview","id", packageName);
		ViewIds.dialogMessage=resources.getIdentifier("lanvotec_dialog_message","id", packageName);
		ViewIds.dialogNegativeButton= resources.getIdentifier("lanvotec_dialog_negative_button","id", packageName);
		ViewIds.dialogPositiveButton= resources.getIdentifier("lanvotec_dialog_positive_button","id", packageName);
		ViewIds.dialogTitle= resources.getIdentifier("lanvotec_dialog_title","id", packageName);
		ViewIds.dialogTitleContainer=resources.getIdentifier("lanvotec_dialog_title_container","id", packageName);
		ViewIds.menuDialogCancel=resources.getIdentifier("lanvotec_menu_dialog_cancel","id", packageName);
		ViewIds.menuDialogItemButton=resources.getIdentifier("lanvotec_menu_dialog_item_button","id", packageName);
		ViewIds.menuDialogItemIcon=resources.getIdentifier("lanvotec_menu_dialog_item_icon","id", packageName);
		ViewIds.menuDialogItemList=resources.getIdentifier("lanvotec_menu_dialog_item_list","id", packageName);
		ViewIds.menuDialogItemText=resources.getIdentifier("lanvotec_menu_dialog_item_text","id", packageName);
		ViewIds.menuDialogTitle=resources.getIdentifier("lanvotec_menu_dialog_title","id", packageName);
		ViewIds.pullRefreshViewImage=resources.getIdentifier("lanvotec_pull_refreshview_image","id", packageName);
		ViewIds.pullRefreshViewProgress=resources.getIdentifier("lanvotec_pull_refreshview_progress","id", packageName);
		ViewIds.shareTargetIcon=resources.getIdentifier("lanvotec_share_target_icon","id", packageName);
		ViewIds.shareTargetName=resources.getIdentifier("lanvotec_share_target_name","id", packageName);
		ViewIds.shareTargetGrid=resources.getIdentifier("lanvotec_share_target_grid","id", packageName);
		ViewIds.shareCancel=resources.getIdentifier("lanvotec_share_cancel","id", packageName);
		
		// A 0 id here makes Resources.getInteger throw Resources.NotFoundException;
		// FoundationConfig catches that and applies its defaults.
		IntegerIds.maxImageHeight=resources.getIdentifier("lanvotec_foundation_max_imageheight","integer", packageName);
    	IntegerIds.maxImageWidth=resources.getIdentifier("lanvotec_foundation_max_imagewidth","integer", packageName);

        LayoutIds.pullRefreshHeadLayout=resources.getIdentifier("lanvotec_pull_refreshview_head", "layout", packageName);

	}
}
