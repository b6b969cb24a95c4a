/*
 * Holds dimension resource ids that KTResources.init finds by name with resource type dimen. Dimen
 * names are not passed through fileName, so each field name must equal the app's dimen name
 * exactly, whether it is camel case or uses underscores; contentWidth looks up contentWidth, not
 * content_width. Each value is an id to read through Resources, for example with
 * getDimensionPixelSize, and not a size in pixels.
 */
package com.elmetia.res.ids;

/**
 * Resource ids looked up by name at run time. Every field is 0 until KTResources.init runs.
 */
public class DimenIds {
	public static int categoryMenuMaxHeight;
	public static int categoryMenuWidth;
	public static int contentMarginLeft;
	public static int contentMarginRight;
	public static int contentMarginTop;
	public static int contentWidth;
	public static int editInputBoxMinWidth;
	public static int friendHeadSize;
	public static int friendSpacing;
	public static int imageThumbnailSize;
	/**
	 * Underscore names such as image_gallery_height_small are looked up verbatim, like the
	 * camel-case names around them.
	 */
	public static int image_gallery_height_small;
	public static int kt_dialog_height;
	public static int kt_dialog_height_small;
	public static int kt_dialog_width;
	public static int kt_dialog_width_small;
	public static int kt_topic_image_padding;
	public static int kt_topic_image_size;
	public static int menuDialogHeight;
	public static int menuDialogWidth;
	public static int menuItemHeight;
	public static int nameMaxWidth;
	public static int nameMaxWidthWithImage;
	public static int page_indicator_spacing;
	public static int photoMargin;
	public static int photoThumbSize;
	public static int pictureWidth;
	public static int popupOffset;
	public static int postImageMargin;
	public static int postImageSize;
	public static int screenshotMenuHeight;
	public static int shareItemSpacing;
	public static int shareItemWidth;
	public static int share_popup_height;
	public static int share_popup_offset;
	public static int sns_plugin_item_width;
	public static int strip_padding_right;
	public static int tabMargin;
	public static int thumbMargin;
	public static int thumbSize;
	public static int titleBarHeight;
	public static int titleBarWidth;
	public static int topicImagePadding;
	public static int topicImageSize;
	public static int topic_pane_height_small;
}
