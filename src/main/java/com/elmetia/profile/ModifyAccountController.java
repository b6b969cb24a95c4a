/*
 * One screen that edits one account field, chosen by the intent extra "type": change password,
 * nickname, bind email or set password. initViews first hides every input, then setupMode shows
 * the inputs for the mode and sets the submit click handler. updateConditions then attaches a
 * FormValidator to the submit button. On submit, each mode checks its input locally, showing a
 * toast and stopping on failure, and sends an AccountApi request. On success it copies the
 * returned values into the logged-in user, saves them and posts a notification where that applies,
 * then closes the screen.
 */
package com.elmetia.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationData;
import com.lanvotec.util.DisplayUtil;
import com.elmetia.account.api.AccountApi;
import com.elmetia.controller.BaseController;
import com.elmetia.core.ElmeTiaCore;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.TitleBarFactory;
import com.elmetia.forum.User;
import com.elmetia.login.KTLoginManager;
import com.elmetia.open.KTError;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.res.ids.ViewIds;
import com.elmetia.tools.ToolUtils;
import com.elmetia.tools.Tools;
import com.elmetia.validation.FormValidator;
import com.elmetia.validation.LengthRule;
import com.elmetia.validation.NonEmptyRule;
import com.elmetia.validation.TextFieldCondition;

/**
 * @ClassName: com.elmetia.profile.ModifyAccountController.java
 * @Description:change nickname,email,password controller
 */
public class ModifyAccountController extends BaseController{

    /**
     * A value outside 0–3 sets up no inputs and no submit listener, so all of them stay hidden.
     */
    private int           mode;               // 0:修改密码 1:修改昵称 2:绑定email 3:设置密码
    private EditText      inputField;       // main inputField
    private EditText      passwordField;   // password inputField
    private TextView     messageView;        // hint
    private TextView      submitButton;//user's sumbit 
    private View          passwordRow;
    /**
     * Taken when the controller is built; requests are sent with a copy, so this object changes
     * only after the server confirms.
     */
    private User           user;

    //--Constructor
    public ModifyAccountController(Context context,Intent intent) {
        super(context, true);
        // Falls back to 0 (change password) when the extra is missing.
        mode = intent.getIntExtra("type",0);
        user = KTLoginManager.getLoginUser();
    }

    @Override
    protected int getLayoutId() {
        return LayoutIds.modify_account;
    }

    
    @Override
    protected void onViewCreated(Context context, View view) {
    	super.onViewCreated(context, view);
    	// Must run before setupMode, because the mode setup methods use the view fields assigned
    	// here.
    	initViews(view);
        setupMode();
    }
    
    
    @Override
    public void onDestroy(Context context){
    	super.onDestroy(context);
    }
    
    public void initViews(View view)
    {
    	  inputField = (EditText)view.findViewById(ViewIds.modify_input);
          passwordField = (EditText)view.findViewById(ViewIds.modify_password);
          submitButton = (TextView) view.findViewById(ViewIds.modify_submit);
          messageView = (TextView) view.findViewById(ViewIds.modify_message);
          passwordRow = view.findViewById(ViewIds.modify_password_row);
          // Everything starts hidden; each mode shows only the views it uses, and updateConditions
          // checks passwordField's visibility.
          submitButton.setVisibility(View.GONE);
          passwordRow.setVisibility(View.GONE);
          messageView.setVisibility(View.GONE);
          inputField.setVisibility(View.GONE);
          passwordField.setVisibility(View.GONE);
    }

    public void initNicknameMode() {
    	final Context context=getContext();
    	inputField.setVisibility(View.VISIBLE);
        messageView.setVisibility(View.VISIBLE);
        messageView.setText(StringIds.nickname_tip);
        setTitle(context.getString(StringIds.modify_nickname_title));
        String nickHintTemp = (context.getString(StringIds.nickname_hint));
    	// The bounds 1 and 128 in the hint are the same as the LengthRule added for mode 1 in
    	// updateConditions.
    	String nickHint = String.format(ToolUtils.formatPlaceholders(nickHintTemp), 1,128);
        inputField.setHint(nickHint);
        inputField.setText(user.nickname);
        submitButton.setVisibility(View.VISIBLE);
        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	Context context=getContext();
            	DisplayUtil.hideKeyboard(inputField);
                // This check only rejects blank text; the 1–128 length limit is enforced by the
                // validator on the submit button.
                if (isValidNickname(inputField.getText().toString())) {
                    User um = user.copy();
                    um.nickname = inputField.getText().toString();
                    showLoading();
                    int tag = AccountApi.modifyNickname(um,new KTNetRequestListener() {
                        @Override
                        public void onNetRequestComplete(KTNetRequest request,boolean success, Object rs, Object error) {
                            hideLoading();
                            if (success) {
                                User user = (User) rs;
                                // Qualified because the local user from the response hides the
                                // field; both this controller's copy and the login user get the
                                // new nickname.
                                ModifyAccountController.this.user.nickname = user.nickname;
                                User loginUser=KTLoginManager.getLoginUser();
                                if(loginUser!=null){
                                	loginUser.nickname = user.nickname;
                                	KTLoginManager.saveCurrentLoginUser(getContext());
                                    NotificationCenter.postNotification("com.elmetia.notification.account.nickname.changed");
                                }
                                ToolUtils.showToast(StringIds.modify_success);
                               close(ElmeTiaCore.getContext(), null, null);
                            } else {
                                PageUtils.showError(error);
                            }
                        }
                    });
                    // Hands the request tag to the base controller; the other modes send their
                    // request without this step.
                    addRequestTag(tag);
                }
            }
        });
    }

    /**
     * Here inputField holds the old password and passwordField the new one; both are masked, and
     * the old one is capped at 18 characters.
     */
    public void initChangePasswordMode() {
    	final Activity context=(Activity)getContext();
        setTitle(context.getString(StringIds.password_title));
        inputField.setVisibility(View.VISIBLE);
        passwordField.setVisibility(View.VISIBLE);
        passwordRow.setVisibility(View.VISIBLE);
        inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // 18 is the same upper bound that isValidPassword checks.
        InputFilter[] filters = { new InputFilter.LengthFilter(18) };
        inputField.setFilters(filters);
        inputField.setHint(context.getString(StringIds.old_password_hint));
        passwordField.setHint(context.getString(StringIds.new_password_hint));

        submitButton.setVisibility(View.VISIBLE);
        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	DisplayUtil.hideKeyboard(getView());
                String oldPassword = inputField.getText().toString();
                String newPassword = passwordField.getText().toString();
                // isValidPassword shows its own toast, so returning here is enough.
                if (!isValidPassword(oldPassword) || !isValidPassword(newPassword)) {
                    return;
                }

                // Rejects a new password equal to the old one before any request is sent.
                if (newPassword.equals(oldPassword)) {
                    ToolUtils.showToast(StringIds.password_unchanged);
                    return;
                }

                int tag = AccountApi.resetPassword(oldPassword, newPassword,new KTNetRequestListener() {
                    @Override
                    public void onNetRequestComplete(KTNetRequest request,boolean success, Object rs, Object error) {
                        if (success) {
                            ToolUtils.showToast(StringIds.modify_success);
                            close(ElmeTiaCore.getContext(), null, null);
                        } else {
                            PageUtils.showError(error);
                        }
                    }
                });
                addRequestTag(tag);
            }
        });
    }

    /**
     * Shows the password row only when the user's passwordStatus is 0; in that case the password
     * typed there is sent along with the email.
     */
    public void initBindEmailMode() {
    	final Activity context=(Activity)getContext();
        setTitle(context.getString(StringIds.bind_email_title));
        inputField.setVisibility(View.VISIBLE);
        messageView.setVisibility(View.VISIBLE);
        if(Tools.getLoginType() != null){
        	messageView.setText(StringIds.bind_email_tip_login_type);
        }
        else{
            messageView.setText(StringIds.bind_email_tip);
        }
        inputField.setHint(context.getString(StringIds.email_hint));
        
        if (user.passwordStatus == 0) {
            passwordField.setVisibility(View.VISIBLE);
            passwordRow.setVisibility(View.VISIBLE);
            String passHint = context.getString(StringIds.bind_email_password_hint);
            passwordField.setHint(passHint);
        }
        submitButton.setVisibility(View.VISIBLE);
        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The keyboard is hidden only when some view in the activity has focus.
                if (((Activity) context).getCurrentFocus() != null) {
                	DisplayUtil.hideKeyboard(inputField);
                }

                if (!isValidEmail(inputField.getText().toString())) {
                    return;
                }
                // Stays null when passwordStatus is not 0, so no password is sent.
                String password = null;
                if (user.passwordStatus == 0) {
                    if (!isValidPassword(passwordField.getText().toString())) {
                        return;
                    }
                    password = passwordField.getText().toString();
                }
                User um = user.copy();
                um.email = inputField.getText().toString();
                AccountApi.modifyProfile(um, password, null, new KTNetRequestListener() {
                    @Override
                    public void onNetRequestComplete(KTNetRequest request,boolean success, Object rs, Object error) {
                        if (success) {
                            User user = (User) rs;
                            User loginUser=KTLoginManager.getLoginUser();
                            if(loginUser!=null){
                            loginUser.email = user.email;
                            // passwordStatus is also copied from the response, because this
                            // request may carry a password as well.
                            loginUser.passwordStatus = user.passwordStatus;
                            KTLoginManager.saveCurrentLoginUser(context);
                            NotificationCenter.postNotification(new NotificationData("elmetia.notification.account.email.bind"));
                            }
                            ToolUtils.showToast(StringIds.modify_success);
                            close(ElmeTiaCore.getContext(), null, null);
                        } else {
                            // Only KTError failures show a message; any other failure ends with no
                            // feedback.
                            if(error instanceof KTError) {
                            	PageUtils.showError(error);
                            } 
                        }
                    }
                });
            }
        });

    }

    /**
     * Only inputField is used here, as the masked new password with an 18-character cap;
     * passwordField stays hidden.
     */
    public void initSetPasswordMode() {
    	final Activity context =(Activity)getContext();
        setTitle(context.getString(StringIds.password_title));
        inputField.setVisibility(View.VISIBLE);
        inputField.setHint(context.getString(StringIds.new_password_hint));
        inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        InputFilter[] filters = { new InputFilter.LengthFilter(18) };
        inputField.setFilters(filters);
        submitButton.setVisibility(View.VISIBLE);
        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (((Activity) context).getCurrentFocus() != null) {
                	DisplayUtil.hideKeyboard(inputField);
                }

                if (!isValidPassword(inputField.getText().toString())) {
                    return;
                }
                // The user copy is sent unchanged; the new password goes in the second argument.
                User um = user.copy();
                AccountApi.modifyProfile(um, inputField.getText().toString(), null, new KTNetRequestListener() {
                    @Override
                    public void onNetRequestComplete(KTNetRequest request,boolean success, Object rs, Object error) {
                        if (success) {
                            User user = (User) rs;
                            ModifyAccountController.this.user.passwordStatus = user.passwordStatus;
                            User loginUser=KTLoginManager.getLoginUser();
                            if(loginUser!=null){
                            	loginUser.passwordStatus = user.passwordStatus;
                                KTLoginManager.saveCurrentLoginUser(getContext());
                                NotificationCenter.postNotification("com.elmetia.notification.account.password.set");
                            }
                        
                            ToolUtils.showToast(StringIds.modify_success);
                            close(ElmeTiaCore.getContext(), null, null);
                        } else {
                            PageUtils.showError(error);
                        }
                    }
                });
                
            }
        });
    }

    /**
     * Dispatches on mode; updateConditions runs for every mode, including unknown ones.
     */
    private void setupMode() {
        if (mode == 0) {
            initChangePasswordMode();
        } else if (mode == 1) {
            initNicknameMode();
        } else if (mode == 2) {
            initBindEmailMode();
        } else if (mode == 3) {
            initSetPasswordMode();
        }
        updateConditions(mode);
    }

    /**
     * Builds a validator that drives submitButton from field conditions. c2 exists only when
     * passwordField is visible: always in mode 0, and in mode 2 when passwordStatus is 0. Mode 0
     * uses c2 without a null check because initChangePasswordMode always shows that field. The
     * main field's condition is always added last, and refresh applies the starting state.
     */
    private void updateConditions(int mode) {
        FormValidator mConditionHandler = new FormValidator(submitButton);
        TextFieldCondition c = new TextFieldCondition(inputField);
        TextFieldCondition c2 = null;
        if (passwordField.getVisibility() == View.VISIBLE) {
            c2 = new TextFieldCondition(passwordField);
        }
        switch (mode) {
        case 0:
            PageUtils.applyDefaultCondition(c);
            PageUtils.applyDefaultCondition(c2);
            mConditionHandler.addCondition(c2);
            break;
        case 1:
            LengthRule lengthRule = new LengthRule(1, 128);
            c.addRule(lengthRule);
            break;
        case 2:
            c.addRule(NonEmptyRule.getInstance());
            if (null != c2) {
                PageUtils.applyDefaultCondition(c2);
                mConditionHandler.addCondition(c2);
            }
            break;
        case 3:
            PageUtils.applyDefaultCondition(c);
            break;
        }
        mConditionHandler.addCondition(c);
        mConditionHandler.refresh();
    }

    private boolean isValidEmail(String email) {
        if (ToolUtils.isBlank(email)) {
            ToolUtils.showToast(StringIds.email_hint);
            return false;
        } else if (!email.matches("^([a-zA-Z0-9_.-])+@(([a-zA-Z0-9-])+\\.)+([a-zA-Z0-9]{2,4})+$")) {
            ToolUtils.showToast(StringIds.email_invalid);
            return false;
        }

        return true;
    }

    private boolean isValidNickname(String nickname) {
        if (ToolUtils.isBlank(nickname)) {
            ToolUtils.showToast(StringIds.nickname_hint);
            return false;
        }
        return true;
    }

    /**
     * The outer test passes when passwordField is visible or text is non-empty; otherwise the
     * method falls to the last block. A length outside 6–18 (as measured by Tools.textLength)
     * shows the length tip; a length within range that contains characters other than letters,
     * digits and '_' shows the invalid-chars toast instead. Both failure paths outside the
     * character check show the same length tip.
     */
    private boolean isValidPassword(String text) {
    	final Context context=getContext();
    	String showText=null;
        if ((passwordField != null && passwordField.getVisibility() != View.GONE) || (text != null
                && text.length() >= 1)) {
            if (Tools.textLength(text) <= 18 && Tools.textLength(text) >= 6) {
                if (!text.matches("^[a-zA-Z0-9_]+$")) {
                    ToolUtils.showToast(StringIds.password_invalid_chars);
                    return false;
                }
                return true;
            }
        	String temp = (context.getString(StringIds.password_length_tip));
        	showText = String.format(ToolUtils.formatPlaceholders(temp), 6,18);
        	ToolUtils.showToast(showText);
            return false;
        }
    	String temp = (context.getString(StringIds.password_length_tip));
    	showText = String.format(ToolUtils.formatPlaceholders(temp), 6,18);
    	ToolUtils.showToast(showText);
    	return false;
    }

    /**
     * Does nothing; the visible title comes from createTitleBar, based on mode.
     */
    private void setTitle(String title) {
        return;
    }

    @Override
    public void close(Context context, Animation in, Animation out) {
    	// Every successful submit closes through here, so the keyboard tied to inputField is
    	// hidden first.
    	DisplayUtil.hideKeyboard(inputField);
        super.close(context, in, out);
    }

	@Override
	public int[] viewsHasClickEvent() {
		// No views are routed to onClick; each mode sets its own listener on submitButton.
		return new int[0];
	}

	public void onClick(View v) {
		
	}

	/**
	 * Modes 0 and 3 share the password title; any other mode gets no title.
	 */
	@Override
	protected View createTitleBar(Context context) {
		TitleBarFactory.LoaderOptions options=new TitleBarFactory.LoaderOptions();
        options.showBackButton = true;
        if(mode == 0){
        	options.title=context.getString(StringIds.password_title);
        }else if(mode == 1){
        	options.title=context.getString(StringIds.modify_nickname_title);
        }
        else if(mode == 2){
        	options.title=context.getString(StringIds.bind_email_bar_title);
        }
        else if(mode == 3){
        	options.title=context.getString(StringIds.password_title);
        }
		return TitleBarFactory.createNavBar(context, this,options);
	}

}
