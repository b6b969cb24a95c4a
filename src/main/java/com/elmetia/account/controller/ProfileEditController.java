/*
 * Lets a user set a nickname, gender and avatar after logging in, then completes the login. The
 * avatar comes from GetPhotoActivity through a static listener on ImagePickerHolder, and the
 * gender comes from a popup menu. The nickname comes from a field the form validator must accept
 * before submit. Submit uploads all three through AccountApi.modifyProfile and ends in
 * finishLoginAndClose, as does the title bar's skip button. Back press is ignored, so those two
 * are the ways off the page.
 */
package com.elmetia.account.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.util.DisplayUtil;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.account.api.AccountApi;
import com.elmetia.activity.GetPhotoActivity;
import com.elmetia.activity.ImagePickListener;
import com.elmetia.activity.ImagePickerHolder;
import com.elmetia.controller.BaseController;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.TitleBarFactory;
import com.elmetia.forum.User;
import com.elmetia.login.KTLoginManager;
import com.elmetia.login.LoginParams;
import com.elmetia.open.KTError;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.res.ids.ViewIds;
import com.elmetia.tools.ToolUtils;
import com.elmetia.validation.FormValidator;
import com.elmetia.validation.LengthRule;
import com.elmetia.validation.NonEmptyRule;
import com.elmetia.validation.TextFieldCondition;

import java.util.HashMap;

/**
 * 个人头像、昵称和性别设置
 *
 */
public class ProfileEditController extends BaseController
{
	private LoginParams loginSettings;
	// 0 未选择，1 男，2 女
	private int gender = 0;
	/**
	 * Picked image as the picker returned it, kept unrounded for upload; only the on-screen copy
	 * is made round.
	 */
	private Bitmap avatar;
	private FormValidator formValidator;

    /**
     * Blocks a second gender menu while one is open; cleared on selection or dismissal.
     */
    private boolean pickingGender;
    /**
     * 控制器
     * @param context 上下文
     * @param intent 意图
     * @param paramObjects 传递参数集
     */
	public ProfileEditController(Context context, Intent intent,
			HashMap<String, Object> paramObjects) {
		super(context, intent, paramObjects);
		if (paramObjects != null)
		{
			loginSettings = (LoginParams) paramObjects.get("login_settings");
		}
	}

    /**
     * 点击事件
     */
	public void onClick(View v) 
	{
		int id = v.getId();
		if (id == ViewIds.profile_submit)
		{
			String nickname = ((EditText)(getView().findViewById(ViewIds.profile_nickname))).getText().toString();
						
			User user = new User();
			user.gender = gender;
			user.nickname = nickname;

			// Stays null when no avatar was picked, so the request then carries no image bytes.
			byte[] data = null;
			if (avatar != null) {
                data = BitmapUtil.bitmapToJpeg(avatar);
			}

			showLoading();
			int tag = AccountApi.modifyProfile(user, null, data, new  KTNetRequestListener(){
				@Override
				public void onNetRequestComplete(KTNetRequest request,
						boolean successful, Object result, Object error) 
				{
					hideLoading();
					if (successful)
					{
						finishLoginAndClose();
					}
					else
					{
						// On failure the error is cast to KTError and its description is shown.
						KTError failResult = (KTError)error;
						ToolUtils.showToast(failResult.description);
					}
				}
				
			});
			addRequestTag(tag);
		}
		else if (id == ViewIds.profile_gender)
		{
			if (pickingGender) { return; }

			pickingGender = true;
			DisplayUtil.hideKeyboard(getView());

			PageUtils.showGenderMenu(getContext(), gender, getView(), new PageUtils.MenuListener() {
				@Override
				public void onItemSelected(int index, Object obj) {
					pickingGender = false;
					// Menu index 0 maps to gender 1 and any other index maps to 2, e.g. picking
					// the second entry stores 2.
					gender = (index == 0 ? 1 : 2);
					showSelectedGender();
				}

				@Override
				public String getItemTitle(Object cell) {
					return null;
				}

				@Override
				public void onMenuDismissed() {
					pickingGender = false;
				}
			});
		}
		else if (id == ViewIds.profile_avatar)
		{
			Activity activity = (Activity)getContext();
			Intent intent = new Intent();
			intent.setClass(activity, GetPhotoActivity.class);	
            intent.putExtra("need_crop", true);
			// The listener is stored in a static holder before the activity starts, since the
			// activity is started without requesting a result and reports back through this
			// listener.
			ImagePickerHolder.listener =  new ImagePickListener() {
				@Override
				public void onImageSelected(Bitmap responseBitmap, Uri imagePath) {

					// A null bitmap leaves the previous avatar and preview unchanged.
					if (responseBitmap != null)
					{
						avatar = responseBitmap;
						setAvatar(avatar, 0);
					}					
				}
			};
			activity.startActivity(intent);

		}

	}

    /**
     * 显示所选性别
     */
	private void showSelectedGender()
	{

		TextView tv = (TextView) getView().findViewById(ViewIds.profile_gender_text);
		// Gender 0 leaves the label as the layout set it.
		if (gender == 1)
		{
			tv.setText(StringIds.male);
		}
		else if (gender == 2)
		{
			tv.setText(StringIds.female);
		}
	}

    /**
     * 设置头像
     * @param avatar 头像
     * @param drawableId 图形ID
     */
	private void setAvatar(Bitmap avatar, int drawableId)
	{
		// The parameter shadows the avatar field, so rounding here changes only what is shown, not
		// the bitmap sent on submit. A null bitmap with drawable id 0 clears the image view.
		if (avatar == null && drawableId != 0)
		{
			avatar = ((BitmapDrawable)getContext().getResources().getDrawable(drawableId)).getBitmap();
		}

		if (avatar != null) {
			// The border width is passed as 2 raw pixels, not converted from dp.
			avatar = BitmapUtil.createCircleBitmapWithBorder(avatar, 2, 0xFFFFFFFF);
		}
		final ImageView iv = (ImageView) getView().findViewById(ViewIds.profile_avatar);
		iv.setImageBitmap(avatar);
	}

    /**
     * 可点击的视图
     */
	@Override
	protected int[] viewsHasClickEvent()
	{
		return new int[]{ ViewIds.profile_submit, ViewIds.profile_gender, ViewIds.profile_avatar };
	}
	
	@Override
	protected int getLayoutId() 
	{
		return LayoutIds.profile_edit;
	}

    /**
     * 视图创建
     * @param context 上下文
     * @param view 视图
     */
	@Override
	protected void onViewCreated(Context context, View view)
	{
		super.onViewCreated(context, view);
		// Starts with the bundled default avatar; the avatar field stays null until a pick, so
		// submitting without one sends no image.
		setAvatar(null, DrawableIds.default_avatar);
		// init form validator
		formValidator = new FormValidator(view.findViewById(ViewIds.profile_submit));
		TextFieldCondition name = new TextFieldCondition((TextView)view.findViewById(ViewIds.profile_nickname));
		name.addRule(NonEmptyRule.getInstance());
		// The nickname must be non-empty and at most 128 characters for the validator to accept
		// it.
		name.addRule(new LengthRule(1, 128));
		formValidator.addCondition(name);
		formValidator.refresh();
	}

    /**
     * 生成标题
     * @param context 上下文
     * @return 标题栏视图
     */
	@Override
	protected View createTitleBar(Context context)
	{
		TitleBarFactory.LoaderOptions options = new TitleBarFactory.LoaderOptions();
		options.title = context.getString(StringIds.profile_edit_title);
		// The right button becomes a skip that finishes login without sending the profile.
		options.rightButtonType = 2;
		options.rightButtonText = getContext().getString(StringIds.skip);
		options.rightButtonListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishLoginAndClose();
			}
		};
		return TitleBarFactory.createNavBar(context, this, options);
	}

	@Override
	public void onBackPressed(Context context) {
	}

    /**
     * 销毁
     * @param context 上下文
     */
	@Override
	public void onDestroy(Context context) 
	{
		avatar = null;
		super.onDestroy(context);
	}

    /**
     * 完成登录并关闭
     */
	private void finishLoginAndClose()
	{
		// Login is finished with the stored settings before the page closes; loginSettings also
		// supplies getSkin, so it is expected in the constructor's map.
		KTLoginManager.finishLogin(getContext(), loginSettings, ProfileEditController.this);
		this.close(getContext(), null, null);		
	}
	
	@Override
	protected int getSkin() 
	{
		return loginSettings.requestCode;
	}
}
