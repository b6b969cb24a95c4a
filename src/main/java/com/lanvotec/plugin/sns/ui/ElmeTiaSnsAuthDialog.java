/*
 * Shows a web page in a dialog and reports through a KTPluginExecutor callback how the flow ended.
 * The constructor builds the layout and sets up the WebView with a client that watches each
 * navigation. It then clears cookies and loads url. Reaching an address that begins with
 * callbackurl dispatches success with the parsed Uri, while the back key and the back button
 * dispatch failure instead. Each outcome then calls this class's init, which detaches the WebView
 * clients and dismisses the dialog.
 */
package com.lanvotec.plugin.sns.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.sns.resources.SnsResources;
import com.lanvotec.util.KTLog;

@SuppressWarnings("deprecation")
public class ElmeTiaSnsAuthDialog extends BaseActivityDialog implements
        View.OnClickListener {
    private WebView webView;
    private KTPluginExecutor.Callback callback;

    public ElmeTiaSnsAuthDialog(final Activity activity, final String url,
            final String callbackurl, final KTPluginExecutor.Callback callback) {
        super(activity, 16973841);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Resource ids must be loaded before the background, layout and view lookups below use
        // them.
        SnsResources.loadResourceIds(this.getContext());
        this.callback = callback;
        DialogInterface.OnKeyListener keylistener = new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                    KeyEvent event) {

                if ((keyCode == KeyEvent.KEYCODE_BACK)) {

                    // Acts on a back key event whose repeat count is 0: it dispatches failure code
                    // 11007 and tears the dialog down, and returning true consumes the event,
                    // while repeated events fall through to false.
                    if (event.getRepeatCount() == 0) {
                        KTPluginExecutor.dispatchExecutionFailure(callback,
                                new KTPluginError(
                                        11007,
                                        "", "", "", activity));
                        ElmeTiaSnsAuthDialog.this.init();
                        return true;
                    }
                }
                return false;
            }
        };
        this.setOnKeyListener(keylistener);
        this.getWindow().setBackgroundDrawableResource(
                SnsResources.DrawableIds.dialogBackground);
        setContentView(SnsResources.LayoutIds.authDialog);
        Window webdialog = this.getWindow();
        webdialog.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        ImageView back = (ImageView) (this
                .findViewById(SnsResources.ViewIds.backButton));
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(this);
        if (webView == null) {
            WebChromeClient mChromeClient = new WebChromeClient() {
                @Override
                public void onCloseWindow(WebView window) {

                    super.onCloseWindow(window);

                }
            };
            webView = (WebView) this.findViewById(SnsResources.ViewIds.webView);
            webView.setWebChromeClient(mChromeClient);
            ElmeTiaWebViewClient webviewclient = new ElmeTiaWebViewClient() {

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    KTLog.v("web", "finish url: " + url + " callbackurl: "
                            + callbackurl);

                }

                @Override
                public void onReceivedHttpAuthRequest(WebView view,
                        HttpAuthHandler handler, String host, String realm) {

                }

                @Override
                public void onReceivedSslError(WebView view,
                        SslErrorHandler handler, SslError error) {
                    // Refuse pages whose certificate cannot be verified
                    handler.cancel();

                }

                @Override
                public void onReceivedError(WebView view, int errorCode,
                        String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description,
                            failingUrl);
                }

                @Override
                public void onPageStarted(final WebView view, String url,
                        Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    KTLog.v("web", "started url: " + url
                            + " callbackurl: "
                            + callbackurl);

                    // Below SDK 11 the result is decided as soon as a page starts loading
                    if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.HONEYCOMB) {
                        // A URL beginning with callbackurl dispatches success with its Uri, and
                        // any other URL dispatches failure 11005; both branches tear the dialog
                        // down and stop the load.
                        if (url.startsWith(callbackurl)) {
                            Uri uri = Uri.parse(url);
                            KTPluginExecutor.dispatchExecutionSuccess(callback,
                                    uri);
                            ElmeTiaSnsAuthDialog.this.init();
                            // Uses the view parameter, because init has already set the webView
                            // field to null.
                            view.stopLoading();
                        } else {
                            KTPluginExecutor.dispatchExecutionFailure(ElmeTiaSnsAuthDialog.this.callback,
                                    new KTPluginError(
                                            11005,
                                            "callback error", "", "", this));
                            ElmeTiaSnsAuthDialog.this.init();
                            view.stopLoading();
                        }

                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    super.shouldOverrideUrlLoading(view, url);
                    boolean factor = false;
                    KTLog.v("override url web", "url: " + url + " callbackurl: "
                            + callbackurl);
                    if (url.startsWith(callbackurl)) {
                        Uri uri = Uri.parse(url);
                        KTPluginExecutor.dispatchExecutionSuccess(callback, uri);
                        ElmeTiaSnsAuthDialog.this.init();
                        view.stopLoading();
                        factor = true;
                    } 
                    return factor;
                }
            };
            webView.setWebViewClient(webviewclient);
            webView.requestFocus();
            webView.setVerticalScrollBarEnabled(false);
            webView.setHorizontalScrollBarEnabled(false);
            WebSettings ws = webView.getSettings();
            ws.setSaveFormData(true);
            // JavaScript and script-opened windows are on, and caching is off so pages are fetched
            // fresh. Form data is saved, but passwords are not.
            ws.setJavaScriptEnabled(true);
            ws.setSupportZoom(false);
            ws.setJavaScriptCanOpenWindowsAutomatically(true);
            ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
            ws.setSavePassword(false);

        }
        // Removes every stored cookie before the first load, so the page does not see cookies from
        // an earlier session.
        CookieManager.getInstance().removeAllCookie();
        webView.loadUrl(url);

        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        ViewGroup.LayoutParams lp = webView.getLayoutParams();
        // Adds the screen height plus 300 pixels to the height the layout gave. For example, 200
        // px on a 1920 px tall screen becomes 2420 px, so the page stays taller than the screen
        // inside the ScrollView.
        lp.height += dm.heightPixels + 300;
        webView.setLayoutParams(lp);

        ScrollView mScrollView = (ScrollView) (this
                .findViewById(SnsResources.ViewIds.scrollView));
        // Asks the ScrollView's parents not to intercept its touch events.
        mScrollView.requestDisallowInterceptTouchEvent(true);

        webView.setOnTouchListener(new View.OnTouchListener() {
            // Returning false leaves each touch to the WebView's own handling.
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

    }

    /**
     * This method is private, so it does not override the base class's private init that the base
     * constructor runs. It clears activity and detaches both WebView clients so no later page
     * event reaches this dialog. It then drops the WebView and dismisses, which sets dismissed
     * through the base listener.
     */
    private void init() {
        activity = null;
        if (webView != null) {
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView = null;
        }
        dismiss();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == SnsResources.ViewIds.backButton) {
            // The back button reports the same failure code, 11005, as a non-callback page start
            // on older releases.
            KTPluginExecutor.dispatchExecutionFailure(callback,
                    new KTPluginError(11005, "", "", "", this));
            init();
        }
    }

}
