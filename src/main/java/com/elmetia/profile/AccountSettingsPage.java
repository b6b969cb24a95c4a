/*
 * Builds the logged-in user's account settings screen and keeps it in step with the profile held
 * by KTLoginManager. The constructor subscribes to six account notifications. onViewCreated runs
 * setupViews once, which fills every row from the login user. After that, handleNotification
 * re-runs only the refresh method that matches each notification. Taps go through onClick, which
 * either pushes another controller (password, email, nickname, phone binding, blocked users,
 * member) or sends a profile edit whose success saves the login user locally. Logout may first
 * show a dialog urging the user to bind an email or a phone.
 */
package com.elmetia.profile;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationData;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.Persistence;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.account.api.AccountApi;
import com.elmetia.activity.GetPhotoActivity;
import com.elmetia.activity.ImagePickListener;
import com.elmetia.activity.ImagePickerHolder;
import com.elmetia.addfriends.search.ContactsFriendsPage;
import com.elmetia.chat.ui.KTChatBlockedUsersController;
import com.elmetia.controller.BaseController;
import com.elmetia.core.DefaultFeatureFlags;
import com.elmetia.core.FriendPuller;
import com.elmetia.core.ElmeTiaCore;
import com.elmetia.core.RegionHelper;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.TitleBarFactory;
import com.elmetia.forum.User;
import com.elmetia.login.KTLoginManager;
import com.elmetia.open.KTError;
import com.elmetia.open.LanvotecFeatureManager;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.res.ids.ViewIds;
import com.elmetia.tools.SoundPlayer;
import com.elmetia.tools.ToolUtils;
import com.elmetia.tools.Tools;
import com.elmetia.widget.CustomDialog;

import java.util.ArrayList;

/**
 * Acts as its own listener for both check boxes, so onCheckedChanged tells them apart by view id.
 */
public class AccountSettingsPage extends BaseController implements CompoundButton.OnCheckedChangeListener {

    /**
     * Assigned only on the first setupViews call and kept afterwards; the refresh methods look
     * their views up through getView() instead.
     */
    private View rootView;
    /**
     * The password row, whose visibility several methods change. setupViews hides it when no
     * email, phone or password exists, and refreshEmail and refreshBindStatus show it again once a
     * binding exists. It must be assigned before those refresh calls run, because they dereference
     * it.
     */
    private View bindingRow;
    private View debugRow;
    private View blockedUsersRow;
    /**
     * Stops a second gender menu from opening; it is set when the menu opens and cleared on
     * selection or dismissal.
     */
    private boolean genderDialogShowing;

    /**
     * Registers for the six account notifications that handleNotification maps to refresh methods;
     * the names must match those checked there exactly.
     */
    public AccountSettingsPage(Context context, Intent viewParams) {
        super(context, viewParams);
        NotificationCenter.addObserver(this, "elmetia.notification.account.email.bind");
        NotificationCenter.addObserver(this, "com.elmetia.notification.account.gender.changed");
        NotificationCenter.addObserver(this, "com.elmetia.notification.account.nickname.changed");
        NotificationCenter.addObserver(this, "elmetia.notification.account.useravatarchanged");
        NotificationCenter.addObserver(this, "com.elmetia.notification.account.password.set");
        NotificationCenter.addObserver(this, "elmetia.notification.account.phone.bind");
    }

    @Override
    protected int getLayoutId() {
        return LayoutIds.accountSettingsPage;
    }

    @Override
    protected void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);
        // All row setup happens here once the layout exists; later changes arrive through
        // notifications and onResume.
        setupViews(view, true);
    }

    @Override
    protected View createTitleBar(Context context) {
        TitleBarFactory.LoaderOptions options = new TitleBarFactory.LoaderOptions();
        options.showBackButton = true;
        options.title = context.getString(StringIds.accountSettingsTitle);
        return TitleBarFactory.createNavBar(context, this, options);
    }

    /**
     * This only writes the current nickname into the nickname text. It does
     * nothing when no one is logged in.
     */
    private void refreshNickname() {
        if (KTLoginManager.isLoggedIn()) {
            TextView nicknameView = (TextView) getView().findViewById(ViewIds.nicknameText);
            nicknameView.setText(KTLoginManager.getLoginUser().nickname);
        }
    }

    /**
     * This shows the password status: the "set" text when passwordStatus is
     * above zero, otherwise the unbound text.
     */
    private void refreshPasswordStatus() {
        // Runs from onResume, from refreshBindStatus and on the password-set notification, so
        // coming back from the password screen redraws this text.
        if (KTLoginManager.isLoggedIn()) {
            Context context = getContext();
            TextView passStatusView = (TextView) getView().findViewById(ViewIds.passwordStatusText);
            if (isPasswordSet()) {
                passStatusView.setText(context.getString(StringIds.passwordSetStatus));
            } else {
                passStatusView.setText(context.getString(StringIds.unboundStatus));
            }
        }
    }

    /**
     * This shows the user's gender. 1 is male, 2 is female, and any other value,
     * including 0, shows as unknown.
     */
    private void refreshGender() {
        if (KTLoginManager.isLoggedIn()) {
            User user = KTLoginManager.getLoginUser();
            TextView genderTextView = (TextView) getView().findViewById(ViewIds.genderText);
            // Every switch branch replaces the initial 0, so setText always receives a real string
            // id.
            int strId = 0;
            switch (user.gender) {
            case 1:
                strId = StringIds.genderMale;
                break;
            case 2:
                strId = StringIds.genderFemale;
                break;
            default:
                strId = StringIds.genderUnknown;
                break;
            }
            genderTextView.setText(strId);
        }
    }

    /**
     * Prefers a bitmap the user already holds. With no bitmap, the default drawable is set only
     * when headUrl is empty; if a URL exists but no bitmap is loaded, the image view keeps
     * whatever it showed before.
     */
    private void refreshAvatar() {
        if (KTLoginManager.isLoggedIn()) {
            User curUser = KTLoginManager.getLoginUser();
            ImageView headImageView = (ImageView) getView().findViewById(ViewIds.avatarImage);
            Bitmap img = curUser.getAvatar();
            if (img != null) {
                headImageView.setImageBitmap(img);
            } else if (TextUtils.isEmpty(curUser.headUrl)) {
                headImageView.setImageResource(DrawableIds.defaultAvatar);
            }
        }
    }

    /**
     * Fills every row from the login user and dereferences it without a null check in several
     * places, so a logged-in user is required. bindingRow is looked up before refreshEmail and
     * refreshBindStatus because both write its visibility. The sync sign-on block near the end
     * then overrides that visibility.
     */
    private void setupViews(View parentView, boolean isFirstLoad) {
        if (rootView == null) {
            rootView = parentView;
        }
        View logoutView = (View) parentView.findViewById(ViewIds.logoutButton);
        bindingRow = (View) parentView.findViewById(ViewIds.passwordRow);
        // if does not bind any way, hide binding entrance
        if (!isEmailBound() && !isPhoneBound() && !isPasswordSet()) {
            bindingRow.setVisibility(View.GONE);
        }
        refreshNickname();
        User curUser = KTLoginManager.getLoginUser();
        View usernameView = (View) parentView.findViewById(ViewIds.usernameRow);
        // The username row and its divider are shown together, and only when the user has a
        // non-empty username.
        if (usernameView != null) {
            boolean usernameAvailable = !TextUtils.isEmpty(curUser.username);
            usernameView.setVisibility(usernameAvailable ? View.VISIBLE : View.GONE);
            parentView.findViewById(ViewIds.usernameDivider).setVisibility(usernameAvailable ? View.VISIBLE : View.GONE);
            if (usernameAvailable) {
                TextView tv = (TextView) parentView.findViewById(ViewIds.usernameText);
                if (tv != null) {
                    tv.setText(curUser.username);
                }
            }
        }
        refreshGender();
        refreshPasswordStatus();
        refreshEmail();
        refreshBindStatus();
        refreshAvatar();

        // The listener is attached before setChecked, so when the stored value differs from the
        // box's current state, onCheckedChanged fires, saves that same value and posts the switch
        // notification.
        CheckBox receiveNewMsgCbx = (CheckBox) parentView.findViewById(ViewIds.newMessageTipCheckBox);
        receiveNewMsgCbx.setOnCheckedChangeListener(this);
        User user = KTLoginManager.getLoginUser();
        if (user != null) {
            receiveNewMsgCbx.setChecked(user.receiveNewStatus);
        }

        CheckBox receiveSoundCbx = (CheckBox) parentView.findViewById(ViewIds.soundCheckBox);
        receiveSoundCbx.setOnCheckedChangeListener(this);
        // The sound flag is stored per user under "kt_sound" followed by the user id, and it
        // defaults to true when absent. For example, user id 42 reads the key kt_sound42.
        boolean isEnable = Persistence.getPreferences(ElmeTiaCore.getContext()).getBoolean(
                "kt_sound" + KTLoginManager.getLoginUser().userId, true);
        receiveSoundCbx.setChecked(isEnable);

        // Under sync sign-on the logout button and username row are hidden. bindingRow then
        // depends on hasPassword alone, replacing whatever the earlier checks and refresh calls
        // set.
        if (KTLoginManager.isSyncSignOn()) {
            logoutView.setVisibility(View.GONE);
            usernameView.setVisibility(View.GONE);
            bindingRow.setVisibility(KTLoginManager.getLoginUser().hasPassword()
                    ? View.VISIBLE : View.GONE);
        }
        debugRow = parentView.findViewById(ViewIds.debugRow);
        blockedUsersRow = parentView.findViewById(ViewIds.blockedUsersRow);
        // show blocked users row on debug mode
        if (DefaultFeatureFlags.debugMode) {
            debugRow.setVisibility(View.VISIBLE);
            blockedUsersRow.setVisibility(View.VISIBLE);
        }

        View soundSettingLayout = parentView.findViewById(ViewIds.soundSettingLayout);
        // The sound switch and its divider appear when either debug mode or sound switch support
        // is on. For example, debug off with support on still shows them.
        boolean hasSoundSwitcher = DefaultFeatureFlags.debugMode || DefaultFeatureFlags.soundSwitchSupported;
        soundSettingLayout.setVisibility(hasSoundSwitcher ? View.VISIBLE : View.GONE);
        parentView.findViewById(ViewIds.soundSettingDivider).setVisibility(hasSoundSwitcher ? View.VISIBLE : View.GONE);
    }

    /**
     * When an email is bound, this shows the address, hides the bind indicator and forces
     * bindingRow visible. Otherwise it shows the unbound text and the indicator. It reads
     * bindingRow, which setupViews assigns before the first call.
     */
    private void refreshEmail() {
        View parentView = getView();
        Context context = getContext();
        TextView emailStatusView = (TextView) parentView.findViewById(ViewIds.emailStatusText);
        if (isEmailBound()) {
            bindingRow.setVisibility(View.VISIBLE);
            parentView.findViewById(ViewIds.emailBindIndicator).setVisibility(View.GONE);
            emailStatusView.setText(KTLoginManager.getLoginUser().email);
            TextView emailView = (TextView) parentView.findViewById(ViewIds.emailLabelText);
            emailView.setText(context.getString(StringIds.emailLabel));
        } else {
            parentView.findViewById(ViewIds.emailBindIndicator).setVisibility(View.VISIBLE);
            emailStatusView.setText(context.getString(StringIds.unboundStatus));
            TextView emailView = (TextView) parentView.findViewById(ViewIds.emailLabelText);
            if (Tools.getLoginType() != null) {
                emailView.setText(context.getString(StringIds.emailLabel));
            } else {
                emailView.setText(context.getString(StringIds.emailLabel));
            }
        }
    }

    /**
     * With a phone number bound, this shows the number, hides the bind indicator, makes bindingRow
     * visible and removes whatever click and touch listeners the phone row had. The unbound branch
     * does not put listeners back. The password status is redrawn at the end in both cases.
     */
    private void refreshBindStatus() {
        View parentView = getView();
        Context context = getContext();
        TextView statusView = (TextView) parentView.findViewById(ViewIds.phoneStatusText);
        User user = KTLoginManager.getLoginUser();
        View container = parentView.findViewById(ViewIds.phoneRow);
        if (!TextUtils.isEmpty(user.phoneNumber)) {
            bindingRow.setVisibility(View.VISIBLE);
            parentView.findViewById(ViewIds.phoneBindIndicator).setVisibility(View.GONE);
            statusView.setText(user.phoneNumber);
            container.setOnClickListener(null);
            container.setOnTouchListener(null);
        } else {
            parentView.findViewById(ViewIds.phoneBindIndicator).setVisibility(View.VISIBLE);
            statusView.setText(context.getString(StringIds.unboundStatus));
        }
        refreshPasswordStatus();
    }

    @Override
    public void onResume(Context context) {
        super.onResume(context);
        refreshPasswordStatus();
    }

    @Override
    public void onDestroy(Context context) {
        super.onDestroy(context);
    }

    /**
     * These binding checks read the current login user on every call and assume one exists.
     */
    private boolean isEmailBound() {
        return !TextUtils.isEmpty(KTLoginManager.getLoginUser().email);
    }
    private boolean isPhoneBound() {
        return !TextUtils.isEmpty(KTLoginManager.getLoginUser().phoneNumber);
    }

    private boolean isPasswordSet() {
        // A passwordStatus above zero counts as set; 0 or a negative value counts as not set.
        return KTLoginManager.getLoginUser().passwordStatus > 0;
    }

    @Override
    public int[] viewsHasClickEvent() {
        if (LanvotecFeatureManager.hasFeature(0x00010000)) {
            return new int[] {
                    ViewIds.avatarRow, ViewIds.passwordRow,
                    ViewIds.emailRow, ViewIds.phoneRow,
                    ViewIds.logoutButton, ViewIds.genderRow,
                    ViewIds.memberRow, ViewIds.blockedUsersRow, ViewIds.nicknameRow
            };
        }
        return new int[] {
                ViewIds.avatarRow, ViewIds.passwordRow,
                ViewIds.emailRow, ViewIds.phoneRow,
                ViewIds.logoutButton, ViewIds.genderRow,
                ViewIds.blockedUsersRow,
                ViewIds.memberRow
        };
    }

    /**
     * Sends a copy of the user with headUrl cleared and the new gender, so the request carries no
     * avatar URL. The login user itself changes only after the server reports success.
     */
    private void updateGender(final int gender) {
        showLoading();
        final User curUser = KTLoginManager.getLoginUser();
        User um = curUser.copy();
        um.headUrl = null;
        um.gender = gender;
        AccountApi.modifyProfile(um, null, null, new KTNetRequestListener() {

            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObj,
                    Object failureObj) {
                // hideLoading comes before the success check so the spinner ends on both outcomes.
                hideLoading();
                if (success) {
                    // Both the captured user and the current login user are updated, in case the
                    // login user object was replaced while the request ran. The posted
                    // notification makes handleNotification redraw the gender text.
                    curUser.gender = gender;
                    User loginUser = KTLoginManager.getLoginUser();
                    loginUser.gender = gender;
                    KTLoginManager.saveCurrentLoginUser(getContext());
                    ToolUtils.showToast(StringIds.profileUpdated);
                    NotificationCenter.postNotification("com.elmetia.notification.account.gender.changed");
                } else {
                    // On failure the error code is logged and the error's description is shown as
                    // a toast.
                    KTError error = (KTError) failureObj;
                    KTLog.d("YpSettingsPage", "setEvent.netUserAccountModifyprofile failed, errorCode = " + error.code);
                    ToolUtils.showToast(error.description);
                }

            }
        });
    }

    /**
     * Dispatches on the tapped view id. The context is cast to Activity, which the photo picker
     * launch and the dialogs use.
     */
    public void onClick(View view) {
        int id = view.getId();
        final Activity activity = (Activity) getContext();
        final User curUser = KTLoginManager.getLoginUser();
        if (id == ViewIds.avatarRow) {
            Intent intent = new Intent();
            intent.setClass(activity, GetPhotoActivity.class);
            intent.putExtra("need_crop", true);
            // The pick callback reaches GetPhotoActivity through the static
            // ImagePickerHolder.listener rather than through the intent, so it is set before
            // startActivity. The need_crop extra asks the picker to crop.
            ImagePickerHolder.listener = new ImagePickListener() {
                @Override
                public void onImageSelected(Bitmap responseBitmap, Uri uri) {
                    if (responseBitmap != null) {
                        User um = curUser.copy();
                        // The chosen bitmap is uploaded as JPEG bytes together with a copy of the
                        // user; a null bitmap sends nothing.
                        AccountApi.modifyProfile(um, null, BitmapUtil.bitmapToJpeg(responseBitmap),
                                new KTNetRequestListener() {

                            @Override
                            public void onNetRequestComplete(KTNetRequest request, boolean success,
                                    Object successObj, Object failureObj) {
                                // The page may have closed while the upload ran; returning here
                                // keeps the callback from touching a destroyed page.
                                if (isDestroyed())
                                    return;
                                if (success) {
                                    User user = (User) successObj;
                                    // Only the returned avatar URL is taken from the response user
                                    // before the login user is saved.
                                    KTLoginManager.updateAvatarUrl(user.headUrl);
                                    KTLoginManager.saveCurrentLoginUser(getContext());
                                    ToolUtils.showToast(StringIds.profileUpdated);
                                } else {
                                    PageUtils.showError(failureObj);
                                }
                            }
                        });
                    }
                }
            };
            activity.startActivity(intent);
        } else if (id == ViewIds.passwordRow) {
            // The password row opens the editor with type 0, but only when a password is already
            // set; otherwise the tap does nothing.
            Intent intent = new Intent();
            if (isPasswordSet()) {
                intent.putExtra("type", 0);
                ModifyAccountController controller = new ModifyAccountController(ElmeTiaCore.getContext(), intent);
                pushControllerInHorizontal(ElmeTiaCore.getContext(), controller);
            }
        } else if (id == ViewIds.emailRow) {
            // The email row opens the editor with type 2, but only while no email is bound.
            if (!isEmailBound()) {
                Intent intent = new Intent();
                intent.putExtra("type", 2);
                ModifyAccountController controller = new ModifyAccountController(ElmeTiaCore.getContext(), intent);
                pushControllerInHorizontal(ElmeTiaCore.getContext(), controller);
            }
        } else if (id == ViewIds.phoneRow) {
            // Opens phone binding whenever the row's click reaches here; refreshBindStatus removes
            // the row's listeners once a phone is bound.
            PhoneBindController phoneBindController = new PhoneBindController(getContext(), null, null);
            pushControllerInHorizontal(getContext(), phoneBindController);
        } else if (id == ViewIds.logoutButton) {
            // When RegionHelper.isInternational() is true, logout warns if no email is bound. Otherwise it
            // warns if no phone is bound. Users with at least one SNS type get the SNS warning
            // text.
            boolean isInternationalEnv = RegionHelper.isInternational();
            // getSnsTypes may return null; both null and an empty list count as a non-SNS user.
            ArrayList<String> snsTypeList = KTLoginManager.getLoginUser().getSnsTypes();
            boolean isSnsUser = (snsTypeList != null && snsTypeList.size() > 0);
            // For example, an international user without an email sees the email or SNS dialog. A
            // domestic user with a phone bound, or an international user with an email, falls
            // through to the final else and logs out at once.
            if (isInternationalEnv && !isEmailBound()) {
                CustomDialog builder = new CustomDialog(activity, LayoutIds.alertDialog);
                if (isSnsUser) {
                    // Even for SNS users, the positive button here opens the email editor with
                    // type 2.
                    builder.setMessage(activity.getString(StringIds.logoutSnsWarning));
                    builder.setPositiveButton(activity.getString(StringIds.bindAccountButton),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent();
                                    intent.putExtra("type", 2);
                                    ModifyAccountController controller = new ModifyAccountController(activity, intent);
                                    pushControllerInHorizontal(activity, controller);
                                }
                            });
                } else {
                    builder.setMessage(activity.getString(StringIds.logoutEmailWarning));
                    builder.setPositiveButton(activity.getString(StringIds.bindNowButton),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent();
                                    intent.putExtra("type", 2);
                                    ModifyAccountController controller = new ModifyAccountController(activity, intent);
                                    pushControllerInHorizontal(activity, controller);
                                }
                            });
                }
                // In this dialog only the negative button leads to logout; the positive button
                // leaves the user logged in.
                builder.setNegativeButton(activity.getString(StringIds.logoutAnywayButton),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                logout();
                            }
                        });
                builder.show();
            } else if (!isInternationalEnv && !isPhoneBound()) {
                CustomDialog builder = new CustomDialog(activity, LayoutIds.alertDialog);
                if (isSnsUser) {
                    builder.setMessage(activity.getString(StringIds.logoutSnsWarning));
                    builder.setPositiveButton(activity.getString(StringIds.bindAccountButton),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    PhoneBindController controller = new PhoneBindController(activity, null, null);
                                    pushControllerInHorizontal(activity, controller);
                                }
                            });
                } else {
                    builder.setMessage(activity.getString(StringIds.logoutPhoneWarning));
                    builder.setPositiveButton(activity.getString(StringIds.bindNowButton),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    PhoneBindController controller = new PhoneBindController(activity, null, null);
                                    pushControllerInHorizontal(activity, controller);
                                }
                            });
                }
                builder.setNegativeButton(activity.getString(StringIds.logoutAnywayButton),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                logout();
                            }
                        });
                builder.show();
            } else {
                logout();
            }
        } else if (id == ViewIds.genderRow) {
            showGenderPicker();
        } else if (id == ViewIds.memberRow) {
            addRequestTag(PageUtils.loadAndPushMember(getContext(), this));
        } else if (id == ViewIds.nicknameRow) {
            Intent intent = new Intent();
            intent.putExtra("type", 1);
            ModifyAccountController controller = new ModifyAccountController(ElmeTiaCore.getContext(), intent);
            pushControllerInHorizontal(ElmeTiaCore.getContext(), controller);
        } else if (id == ViewIds.blockedUsersRow) {
            KTChatBlockedUsersController blockedUsersController = new KTChatBlockedUsersController(getContext(), null);
            pushControllerInHorizontal(getContext(), blockedUsersController);
        }
    }

    /**
     * Sets the static ContactsFriendsPage.needFetch flag, logs out, leaves this page with a
     * horizontal back transition, then notifies FriendPuller that its data changed.
     */
    private void logout() {
        ContactsFriendsPage.needFetch = true;
        KTLoginManager.logout();
        backInHorizontal(getContext());
        FriendPuller.getInstance().notifyDataChanged(false);
    }

    /**
     * The flag is checked before the login check and set only after requireLogin passes, so a
     * failed login check leaves no stale flag.
     */
    private void showGenderPicker() {
        if (genderDialogShowing) {
            return;
        }
        if (PageUtils.requireLogin(this)) {
            final User curUser = KTLoginManager.getLoginUser();
            genderDialogShowing = true;
            PageUtils.showGenderMenu(getContext(), curUser.gender, getView(), new PageUtils.MenuListener() {

                @Override
                public void onItemSelected(int index, Object item) {
                    genderDialogShowing = false;
                    // Menu index 0 maps to gender 1 and any other index maps to 2. For example,
                    // picking index 1 while gender is already 2 sends nothing, while picking index
                    // 0 with gender 0 sends 1.
                    int gender = index == 0 ? 1 : 2;
                    if (curUser.gender != gender) {
                        updateGender(gender);
                    }
                }

                @Override
                public String getItemTitle(Object item) {
                    return null;
                }

                @Override
                public void onMenuDismissed() {
                    genderDialogShowing = false;
                }
            });
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int id = buttonView.getId();
        if (id == ViewIds.newMessageTipCheckBox) {
            if (KTLoginManager.isLoggedIn()) {
                User user = KTLoginManager.getLoginUser();
                user.receiveNewStatus = isChecked;
                KTLoginManager.saveLoginUser(ElmeTiaCore.getContext(), user);
                NotificationCenter.postNotification("com.elmetia.notification.newmsgtip.switch.changed");
            }
        } else if (id == ViewIds.soundCheckBox) {
            if (KTLoginManager.isLoggedIn()) {
                SoundPlayer.setSoundEnabled(isChecked);
            }
        }
    }

    @Override
    public void handleNotification(NotificationData notification) {
        if (notification.matchesName("elmetia.notification.account.email.bind")) {
            refreshEmail();
        } else if (notification.matchesName("com.elmetia.notification.account.nickname.changed")) {
            refreshNickname();
        } else if (notification.matchesName("com.elmetia.notification.account.password.set")) {
            refreshPasswordStatus();
        } else if (notification.matchesName("com.elmetia.notification.account.gender.changed")) {
            refreshGender();
        } else if (notification.matchesName("elmetia.notification.account.useravatarchanged")) {
            refreshAvatar();
        } else if (notification.matchesName("elmetia.notification.account.phone.bind")) {
            refreshBindStatus();
        }
    }
}
