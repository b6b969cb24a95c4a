/*
 * Holds drawable ids that KTResources.init finds with resource type drawable after passing each
 * field name through fileName. fileName puts '_' before an upper-case letter that follows a
 * lower-case letter or a digit, then lower-cases the result: categoryArrowNormal looks up
 * category_arrow_normal, while a name already in that form, such as msgbox_clear, looks up itself.
 * Several fields can therefore map to one resource.
 */
package com.elmetia.res.ids;

/**
 * Resource ids looked up by name at run time. Every field is 0 until KTResources.init runs.
 */
public class DrawableIds {
	public static int account_settings;
	public static int addFriendButtonBg;
	public static int avatar_placeholder;
	public static int categoryArrowNormal;
	public static int categoryArrowOpened;
	public static int categoryArrowSelected;
	public static int categoryMenuItemBackground;
	public static int chat_new_session;
	public static int classifyArrow;
	/**
	 * defaultAvatar becomes default_avatar, the same name as the default_avatar field below, so
	 * both fields get the same id; defaultIcon and default_icon pair up the same way, as do
	 * defaultImage and default_image.
	 */
	public static int defaultAvatar;
	public static int defaultAvatarRound;
	public static int defaultGameIcon;
	public static int defaultIcon;
	public static int defaultImage;
	public static int defaultPhoto;
	public static int default_avatar;
	public static int default_circle_avatar;
	public static int default_icon;
	public static int default_image;
	public static int default_reward_icon;
	public static int elmetia_clear_button;
	public static int friendButtonBg;
	public static int friend_request_add_button_bg;
	public static int friend_request_invite_button_bg;
	public static int friend_request_invited_button_bg;
	/**
	 * genderFemaleIcon becomes gender_female_icon, which is a different resource from
	 * icon_gender_female.
	 */
	public static int genderFemale;
	public static int genderFemaleIcon;
	public static int genderMale;
	public static int genderMaleIcon;
	public static int icon_gender_female;
	public static int icon_gender_male;
	public static int imageBackground;
	public static int imagePlaceholder;
	public static int invitedButtonBg;
	public static int kt_default_avatar;
	public static int kt_topic_image_background;
	public static int lanvotec_round_border_background_selector;
	public static int leftIconBg;
	public static int loadingIcon;
	public static int loading_image;
	public static int loginContentBackground;
	public static int menuItemBackground;
	public static int msgbox_clear;
	public static int new_chat_icon;
	public static int page_indicator_normal;
	public static int page_indicator_selected;
	public static int rightIconBg;
	public static int settingsIcon;
	public static int share_button_icon;
	public static int tabChat;
	public static int tabCommunity;
	public static int tabFriends;
	public static int tabHot;
	public static int tabMessageBox;
	public static int tabProfile;
	public static int titleBarIcon;
	public static int title_bar_menu;
	public static int topicBackground;
	public static int topicBackgroundTopped;
}
