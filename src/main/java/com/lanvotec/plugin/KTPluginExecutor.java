/*
 * Runs a plugin action given a plugin name and an action name, and delivers callback results on
 * the main thread. execute validates its input, sets up PluginCenter on demand, resolves the
 * plugin and returns whatever the action method returns. Its own validation failures reach the
 * callback directly on the calling thread.
 */
package com.lanvotec.plugin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Hashtable;

public class KTPluginExecutor {

    public interface Callback {
        public void onExecutionSuccess(Object obj);
        public void onExecutionFailure(KTPluginError error);
    }

    /**
     * An uninitialized center cannot be set up without a Context, so the call fails with the
     * shared not-ready error. The checks run in order: center, pluginName, action, then plugin
     * lookup.
     */
    public static final Object execute(Context context, String pluginName, String action, HashMap params, Callback callback) {
        if (!PluginCenter.isInitialized()) {
            if (context==null) {
                reportFailure(callback, KTPluginError.PLUGINCENTER_NOT_READY);
                return null;
            }
            PluginCenter.initialize(context);
        }
        if (TextUtils.isEmpty(pluginName)) {
            reportFailure(callback, KTPluginError.requiredPramsMissedError("pluginName"));
            return null;
        }
        if (TextUtils.isEmpty(action)) {
            reportFailure(callback, KTPluginError.requiredPramsMissedError("action"));
            return null;
        }
        // If no plugin has this exact name, the string is tried as a category and the
        // highest-priority plugin in it is used. For example, "sns" picks the plugin in category
        // sns with the largest priority.
        KTPlugin plugin=PluginCenter.getPlugin(pluginName);
        if (plugin==null) {
            plugin=PluginCenter.getPluginByCategory(context, pluginName);
            if (plugin==null) {
                reportFailure(callback, KTPluginError.pluginNotFoundError(pluginName));
                return null;
            }
        }
        return plugin.invokeAction(context, action, params, callback);
    }

    private static final void reportFailure(Callback callback, KTPluginError error) {
        if (callback!=null)
            callback.onExecutionFailure(error);
    }

    /**
     * Message code 0 carries a success and 1 a failure. The payload is a Hashtable holding the
     * callback and, when non-null, the result; a missing obj key reads back as null. Returning
     * false lets the Handler's own handleMessage run afterwards.
     */
    private static final Handler callbackHandler=new Handler(Looper.getMainLooper(), new Handler.Callback(){
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {
                    Callback callback=(Callback)((Hashtable)msg.obj).get("callback");
                    Object obj=((Hashtable)msg.obj).get("obj");
                    callback.onExecutionSuccess(obj);
                } break;
                case 1: {
                    Callback callback=(Callback)((Hashtable)msg.obj).get("callback");
                    KTPluginError error=(KTPluginError)((Hashtable)msg.obj).get("obj");
                    callback.onExecutionFailure(error);
                 } break;
                default:
                    break;
            }
            return false;
        }
    });

    /**
     * On the main thread the callback runs at once. From any other thread it is queued to the main
     * looper and runs later. Hashtable rejects null values, so obj is stored only when present.
     */
    public static final void dispatchExecutionFailure(Callback callback, KTPluginError obj) {
        if (callback==null) {
            return;
        }
        if (Looper.myLooper()==Looper.getMainLooper()) {
            callback.onExecutionFailure(obj);
        } else {
            Hashtable<String, Object> arg=new Hashtable<String, Object>();
            arg.put("callback", callback);
            if (obj!=null)
                arg.put("obj", obj);
            Message message=callbackHandler.obtainMessage(1, arg);
            callbackHandler.sendMessage(message);
        }
     }

    /**
     * Same flow as dispatchExecutionFailure, using message code 0.
     */
    public static final void dispatchExecutionSuccess(Callback callback, Object obj) {
        if (callback==null) {
            return;
        }
        if (Looper.myLooper()==Looper.getMainLooper()) {
            callback.onExecutionSuccess(obj);
        } else {
            Hashtable<String, Object> arg=new Hashtable<String, Object>();
            arg.put("callback", callback);
            if (obj!=null)
                arg.put("obj", obj);
            Message message=callbackHandler.obtainMessage(0, arg);
            callbackHandler.sendMessage(message);
        }
    }
}
