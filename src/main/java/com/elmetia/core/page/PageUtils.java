/*
 * Provides static helpers that pages call for login gating, image viewers, menus, dialog sizes and
 * list focus, mostly through the shared ElmeTiaCore context. ensureLoggedIn and requireLogin pass
 * a logged-out user to handleTokenExpired. Depending on the policy, handleTokenExpired either pops
 * the current controller or pushes a login controller built by createLoginController, which picks
 * an SNS login screen or a saved-account list. The two image viewers post their work to the main
 * looper. Each builds a Dialog that hosts a ControllerStack, and the stack's destroy also
 * dismisses the dialog. showMenu turns any list into a MenuDialog through a caller-supplied
 * MenuListener.
 */
package com.elmetia.core.page;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.util.DisplayUtil;
import com.lanvotec.util.KTLog;
import com.elmetia.account.api.AccountApi;
import com.elmetia.account.controller.AccountListController;
import com.elmetia.account.controller.SnsLoginController;
import com.elmetia.controller.BaseController;
import com.elmetia.core.DefaultFeatureFlags;
import com.elmetia.core.ElmeTiaCore;
import com.elmetia.forum.SsoDisabledState;
import com.elmetia.forum.TextContent;
import com.elmetia.forum.User;
import com.elmetia.login.KTLoginManager;
import com.elmetia.login.LoginParams;
import com.elmetia.login.SsoManager;
import com.elmetia.open.KTError;
import com.elmetia.profile.ProfileController;
import com.elmetia.res.ids.DimenIds;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.tools.ToolUtils;
import com.elmetia.tools.Tools;
import com.elmetia.validation.LengthRule;
import com.elmetia.validation.NonEmptyRule;
import com.elmetia.validation.TextFieldCondition;
import com.elmetia.widget.ControllerStack;
import com.elmetia.widget.menu.MenuAdapter2;
import com.elmetia.widget.menu.MenuConfig;
import com.elmetia.widget.menu.MenuDialog;
import com.elmetia.widget.menu.MenuItemImpl;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Static helpers shared by pages: login gating, image dialogs, menus and small view utilities.
 * Most of them take their context from ElmeTiaCore rather than from the caller.
 */
public class PageUtils {

    /**
     * @param ctr      the controller on which a user token expiration event is fired
     * @param policy   the policy used to deal with the token expiration
     */
    public static void handleTokenExpired(BaseController ctr, int policy) {
        // A null controller has nothing to pop or push onto, so the call does nothing and returns
        // before the log line would dereference ctr.
        if (null == ctr) {
            return;
        }
        Context ctx = ElmeTiaCore.getContext();
        KTLog.v("YpPageUtils", "processUserTokenExpired " + ctr.getClass().getName());
        // Policy 1 toasts the session-expired text and pops the current controller. Policy 2
        // toasts the same text and pushes a login controller with loggingIn set. Policy 3 pushes a
        // plain login page with no toast. Any other value does nothing beyond the log line.
        switch (policy) {
            case 1: {
                ToolUtils.showToast(StringIds.kt_session_expire);
                ctr.getManager().pop(ctx, null, null);
                break;
            }
            case 2: {
                ToolUtils.showToast(StringIds.kt_session_expire);
                LoginParams settings = new LoginParams();
                settings.loggingIn = true;
                pushLoginController(ctr, settings);
                break;
            }
            case 3: {
                showLoginPage(ctr);
                break;
            }
        }
    }

    /**
     * Returns true with no side effects when a user is logged in. Otherwise it runs the given
     * policy on ctr and returns false, so callers should abandon their action on false. Example:
     * logged out with policy 3, the login page is pushed and false comes back.
     */
    public static boolean ensureLoggedIn(BaseController ctr, int policy) {
        if (KTLoginManager.isLoggedIn()) {
            return true;
        }
        handleTokenExpired(ctr, policy);
        return false;
    }

    /**
     * Policy 3 means a logged-out user sees the login page pushed without a session-expired toast.
     */
    public static boolean requireLogin(BaseController ctr) {
        return ensureLoggedIn(ctr, 3);
    }

    /**
     * Needs at least one of the three sources; when all are null nothing is shown. Because the
     * dialog is built in a main-looper Handler callback, this can be called from any thread, and
     * it returns before the dialog appears.
     */
    public static void showImageData(final byte[] formdata, final String imgPath, final String url) {

        if (null == formdata && imgPath == null && url == null) {
            return;
        }
        Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                Context ctx = ElmeTiaCore.getContext();
                Intent intent = new Intent();
                HashMap<String, Object> res = null;
                // Raw bytes go to the controller in the side map under image_data, while the path
                // and URL go in as Intent extras. Empty strings are treated like null.
                if (formdata != null) {
                    res = new HashMap<String, Object>();
                    res.put("image_data", formdata);
                }
                if (!TextUtils.isEmpty(imgPath)) {
                    intent.putExtra("image_path", imgPath);
                }
                if (!TextUtils.isEmpty(url)) {
                    intent.putExtra("image_url", url);
                }

                final Dialog dlg = new Dialog(ctx, 16973834);
                ImageDialogController dialogController = new ImageDialogController(ctx, intent, res);

                // Overriding destroy ties the dialog to the controller stack, so tearing down the
                // stack also dismisses the window.
                ControllerStack manager = new ControllerStack(ctx) {
                    @Override
                    public void destroy(Context context) {
                        super.destroy(context);
                        DisplayUtil.dismissDialog(dlg);
                    }
                };

                View root = manager.getView();
                // The stack's root view becomes the dialog content before replace installs the
                // controller and before show.
                dlg.setContentView(root);

                manager.replace(ctx, dialogController, null, null);
                dlg.show();
                // Returning false lets the Handler go on to its own handleMessage, which a plain
                // Handler leaves empty.
                return false;
            }
        });

        // The what value is not read; the message only moves the callback onto the main thread.
        handler.sendEmptyMessage(0);
    }


    /**
     * src may be a String path or a Uri. A null src returns early. An empty String or any other
     * type still opens the dialog, just with no image_path extra. The resolver goes straight to
     * UriDialogController together with the Intent.
     */
    public static void showImageSource(final ContentResolver resolver, final Object src) {
        if (src == null) {
            return;
        }
        Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                Context ctx = ElmeTiaCore.getContext();
                Intent intent = new Intent();
                HashMap<String, Object> res = null;
                // Both branches write the same image_path key, one as a String extra and one as a
                // Uri extra, so the reader must accept either type.
                if (src instanceof String) {
                    if (!TextUtils.isEmpty((String) src)) {
                        intent.putExtra("image_path", (String) src);
                    }
                } else if (src instanceof Uri) {
                    intent.putExtra("image_path", (Uri) src);
                }

                final Dialog dlg = new Dialog(ctx, 16973834);
                UriDialogController dialogController = new UriDialogController(ctx, resolver, intent, res);

                ControllerStack manager = new ControllerStack(ctx) {
                    @Override
                    public void destroy(Context context) {
                        super.destroy(context);
                        DisplayUtil.dismissDialog(dlg);
                    }
                };

                View root = manager.getView();
                dlg.setContentView(root);

                manager.replace(ctx, dialogController, null, null);
                dlg.show();
                return false;
            }
        });

        handler.sendEmptyMessage(0);
    }

    /**
     * Only a KTError produces a toast, showing its description. Any other object, including null,
     * is ignored without notice.
     */
    public static final void showError(Object obj) {
        if (obj instanceof KTError) {
            KTError error = (KTError) obj;
            ToolUtils.showToast(error.description);
        }
    }

    public static final void openUserProfile(BaseController ctr, Object object) {
        // Returns without doing anything unless object is a User and ctr is non-null.
        if (null == object || !(object instanceof User) || null == ctr) {
            return;
        }
        Context ctx = ElmeTiaCore.getContext();
        User model = (User) object;
        // ProfileController receives the user under the model key and is pushed with a horizontal
        // transition.
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("model", model);
        ProfileController controller = new ProfileController(ctx, null, data);
        ctr.pushControllerInHorizontal(ctx, controller);
    }

    /**
     * Uses default LoginParams and shows no toast; this is the path policy 3 takes.
     */
    public static final void showLoginPage(BaseController controller) {
        LoginParams settings = new LoginParams();
        pushLoginController(controller, settings);
    }

    /**
     * Login is pushed with a vertical transition, whereas the profile and text pages in this class
     * are pushed horizontally.
     */
    public static final void pushLoginController(BaseController controller, LoginParams settings) {
        BaseController login = createLoginController(settings);
        controller.pushControllerInVertical(ElmeTiaCore.getContext(), login);
    }

    /**
     * A null settings is replaced with defaults, so callers may pass null.
     */
    public static final BaseController createLoginController(LoginParams settings) {
        if (null == settings) {
            settings = new LoginParams();
        }
        ArrayList<SsoDisabledState> accounts = SsoManager.loadAccounts(ElmeTiaCore.getContext(), true);
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("login_settings", settings);
        BaseController controller = null;
        // The SNS login screen is chosen when no account list was loaded, when Tools reports a
        // non-empty login type, or when sync sign-on is on and loginType is not 1. Only otherwise
        // is the account list built, with the accounts under userModels. Example: accounts loaded,
        // empty login type, sync sign-on on and loginType 1 gives AccountListController.
        if (null == accounts || !TextUtils.isEmpty(Tools.getLoginType()) || (KTLoginManager.isSyncSignOn() && settings.loginType != 1)) {
            controller = new SnsLoginController(ElmeTiaCore.getContext(), null, data);
        } else {
            data.put("userModels", accounts);
            controller = new AccountListController(ElmeTiaCore.getContext(), null, data);
        }
        if (null != settings) {
            // The settings keep a back-reference, in session, to the controller they configure.
            settings.session = controller;
        }
        return controller;
    }

    /**
     * With the message box flag on, an action intent goes out through EventTracker, tagged with
     * target module 1004 only when targetModuleEnabled is off. With the flag off, sendMessageBox
     * is called instead.
     */
    public static final void openMessageBox() {
        if (DefaultFeatureFlags.messageBoxEnabled) {
            Intent intent = new Intent();
            intent.putExtra("action", "action-open-msgbox");
            if (!DefaultFeatureFlags.targetModuleEnabled) {
                intent.putExtra("target-module", 1004);
            }
            EventTracker.sendIntent(intent);
        } else {
            EventTracker.sendMessageBox();
        }
    }

    /**
     * Adds two rules to cond: the text must be non-empty, and its length is checked by a
     * LengthRule built with the bounds 6 and 18.
     */
    public static final void applyDefaultCondition(TextFieldCondition cond) {
        cond.addRule(NonEmptyRule.getInstance());
        cond.addRule(new LengthRule(6, 18));
    }

    /**
     * Callback contract for showMenu: getItemTitle may return null to fall back on the item's
     * toString. onItemSelected gets the item's list index and the item itself. onMenuDismissed
     * fires from the dialog's cancel callback.
     */
    public interface MenuListener {
        public String getItemTitle(Object item);

        public void onItemSelected(int index, Object item);

        public void onMenuDismissed();
    }

    /**
     * A null listener makes the call a no-op. Each menu item's id is its index in items, so ids
     * run from 0 upward and stay apart from the negative ids handled in the click callback.
     */
    public static void showMenu(Context ctx, String title, final ArrayList items, int selection, View anchor,
                                final MenuListener listener) {
        if (null == listener) {
            return;
        }
        Resources res = ctx.getResources();
        // The anchor's height and width size the dialog, so the anchor must already be laid out;
        // before layout both read as 0.
        int h = anchor.getHeight();
        int dh = 0;
        MenuConfig cfg = new MenuConfig();
        MenuAdapter2 adapter = new MenuAdapter2(ctx);
        int idx = 0;
        for (Object obj : items) {
            MenuItemImpl item = new MenuItemImpl(ctx);
            String itemTitle = listener.getItemTitle(obj);
            // The fallback calls toString on the element, so items must not hold null where the
            // listener returns no title.
            if (null == itemTitle) {
                itemTitle = obj.toString();
            }
            item.setTitle(itemTitle);
            item.setItemId(idx);
            adapter.addMenuItem(item);
            idx++;
        }
        cfg.layoutRes = LayoutIds.kt_menu_dialog_layout;
        cfg.style.layoutRes = LayoutIds.kt_menu_item_layout;
        cfg.message = ctx.getString(StringIds.kt_en_remind);
        cfg.title = title;
        // selection is passed through as given, for example 1 from showGenderMenu for gender 2,
        // and matches the index-based ids assigned in the loop above.
        cfg.selection = selection;
        cfg.cancelable = false;
        cfg.style.background = res.getDrawable(DrawableIds.lanvotec_round_border_background_selector);
        cfg.menu = adapter;
        MenuDialog menuDlg = MenuDialog.create(ctx, cfg, anchor.getWidth() - dh, h, new MenuDialog.Listener() {
            @Override
            public void onItemClick(MenuDialog menu, MenuItem item) {

                int id = item.getItemId();
                // -2 closes the menu, -1 is ignored, other ids are item indexes
                switch (id) {
                    case -2: {
                        menu.dismiss();
                        break;
                    }
                    case -1: {
                        break;
                    }
                    default: {
                        if (null != listener) {
                            int index = item.getItemId();
                            // The id doubles as the index into items, so the list must not change
                            // between showMenu and the click.
                            listener.onItemSelected(index, items.get(index));
                            break;
                        }
                    }
                }
            }

            @Override
            public void onCancel(MenuDialog menu) {
                if (null != listener) {
                    listener.onMenuDismissed();
                }
            }
        });
        // Assumes the ElmeTiaCore context is an Activity; the cast throws otherwise. In both
        // orientations the vertical offset moves the menu up by the anchor's height.
        if (((Activity) ElmeTiaCore.getContext()).getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            menuDlg.showAsDropDown(anchor, dh / 2, -h);
        } else {
            menuDlg.showAsDropDown(anchor, 0, -h - dh);
        }
    }

    /**
     * Lists male then female. Gender 2 preselects female (index 1), and any other value preselects
     * male (index 0). The listener gets index 0 or 1 and the localized label.
     */
    public static final void showGenderMenu(Context ctx, int gender, View anchor, MenuListener listener) {
        String title = ctx.getString(StringIds.kt_choose_gender);
        ArrayList<String> items = new ArrayList<String>();
        items.add(ctx.getString(StringIds.kt_gender_male));
        items.add(ctx.getString(StringIds.kt_gender_female));
        int selection = 0;
        if (gender == 2) {
            selection = 1;
        }
        showMenu(ctx, title, items, selection, anchor, listener);
    }

    /**
     * Needs an Activity context for its LayoutInflater; any other context, or null, returns null.
     * The layout is inflated without a parent and its root is cast to TextView, so that layout's
     * root must be a TextView.
     */
    public static View createTitleView(Context ctx, String title, ViewGroup parent) {
        if (null == ctx || !(ctx instanceof Activity)) {
            return null;
        }
        LayoutInflater inflater = ((Activity) ctx).getLayoutInflater();
        TextView tv = (TextView) inflater.inflate(LayoutIds.kt_menu_title_layout, null);
        tv.setText(title);
        return tv;
    }

    /**
     * Both size helpers return the pixel size of the small dimension when ToolUtils.isSmallScreen
     * reports a small screen, and the regular one otherwise.
     */
    public static int getDialogWidth() {
        Resources res = ElmeTiaCore.getContext().getResources();
        boolean userSmallUI = ToolUtils.isSmallScreen(ElmeTiaCore.getContext());
        return res.getDimensionPixelSize(userSmallUI ? DimenIds.kt_dialog_width_small : DimenIds.kt_dialog_width);
    }

    public static int getDialogHeight() {
        Resources res = ElmeTiaCore.getContext().getResources();
        boolean userSmallUI = ToolUtils.isSmallScreen(ElmeTiaCore.getContext());
        return res.getDimensionPixelSize(userSmallUI ? DimenIds.kt_dialog_height_small : DimenIds.kt_dialog_height);
    }

    /**
     * Shows the loading indicator, requests the privacy policy and returns the request id from
     * AccountApi. When the response arrives, it is dropped if the controller was destroyed in the
     * meantime, so no torn-down view is touched. Otherwise loading is hidden, and either a
     * TextDialogController holding the content is pushed horizontally or the error is toasted
     * through showError.
     */
    public static int loadAndPushMember(final Context ctx, final BaseController controller) {
        controller.showLoading();
        return AccountApi.getPrivacyPolicy(new KTNetRequestListener() {
            @Override
            public void onNetRequestComplete(KTNetRequest req, boolean success, Object responseObj, Object responseError) {
                if (controller.isDestroyed()) {
                    return;
                }
                controller.hideLoading();
                if (success) {
                    TextContent model = (TextContent) responseObj;
                    TextDialogController nextCtr = new TextDialogController(ElmeTiaCore.getContext(), model.getContent(), null);
                    controller.pushControllerInHorizontal(ctx, nextCtr);
                } else {
                    showError(responseError);
                }
            }
        });
    }

    /**
     * Clears focus only on direct children, not on deeper descendants; a null parent is ignored.
     */
    public static void clearChildrenFocus(ViewGroup parent) {
        if (null != parent) {
            int count = parent.getChildCount();
            for (int i = 0; i < count; i++) {
                View v = parent.getChildAt(i);
                v.clearFocus();
            }
        }
    }

    /**
     * AbsListView holds a single scroll listener, so this replaces any listener already set on lv.
     * Focus is cleared only when the user starts dragging, not while flinging or idle.
     */
    public static void clearFocusOnScroll(AbsListView lv) {
        if (null != lv) {
            lv.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                        clearChildrenFocus((ViewGroup) view);
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                }
            });
        }
    }

    /**
     * Searches only the visible positions and compares by reference, not equals. The child index
     * is the position minus the first visible position, because only visible rows exist as
     * children. Example: first visible 10 and data at position 12 returns getChildAt(2). Returns
     * null for a null view or when data is not on screen.
     */
    public static final View findChildViewFor(AdapterView view, Object data) {
        if (null != view) {
            int start = view.getFirstVisiblePosition();
            int len = view.getLastVisiblePosition();
            for (int i = start; i <= len; i++) {
                Object obj = view.getItemAtPosition(i);
                boolean found = obj == data;
                if (found) {
                    return view.getChildAt(i - start);
                }
            }
        }
        return null;
    }
}
