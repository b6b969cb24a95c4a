/*
 * Contract for a container that wraps page content and runs a screen-wide loading overlay that can
 * be cancelled.
 */
package com.elmetia.core.page;

import android.content.Context;
import android.view.View;

import com.elmetia.callback.CancelCallback;

public interface LoginTask {

    /**
     * In BaseDialog this has to be called before any loading method, because they look up the
     * overlay views it adds.
     */
    void wrapContent(View view);

    /**
     * 强制显示全局的loading动画,并锁定屏幕不能操作
     */
    void startLoading();

    /**
     * 隐藏全局的loading动画,并解除屏幕锁定
     */
    void stopLoading();

    /**
     * 显示全局loading,并防止loading时间过长时，提供取消当前的请求
     */
    void startLoadingWithCallback(CancelCallback cb);

    /**
     * 关闭全局LoginTask
     */
    public void close(Context context);
}
