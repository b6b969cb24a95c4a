package com.lanvotec.plugin.sns.ui;

import android.webkit.WebViewClient;

/**
 * The WebViewClient the SNS sign-in dialog extends with its own page handling.
 */
public class ElmeTiaWebViewClient extends WebViewClient {
}
