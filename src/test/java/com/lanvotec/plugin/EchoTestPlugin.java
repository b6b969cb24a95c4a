/*
 * A minimal KTPlugin that PluginCenterTest loads by class name and finds through getName "echo"
 * and category "testing". Its metadata methods return fixed values or null. Its echo action
 * reports the "text" param both through the callback and as its return value.
 */
package com.lanvotec.plugin;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

/** A plugin for PluginCenterTest; its one action, "echo", answers with its "text" param. */
public class EchoTestPlugin extends KTPlugin {
    public void onCreate(Context context) {
    }

    public String getName(Context context) {
        return "echo";
    }

    public String getCategory(Context context) {
        return "testing";
    }

    public int getPriority(Context context) {
        return 1;
    }

    public String getVersion(Context context) {
        return "1";
    }

    public Object property(Context context, String propertyName) {
        return null;
    }

    public ArrayList<KTPluginError> integrationError(Context context, HashMap<String, Object> params) {
        return null;
    }

    public String localizedName(Context context) {
        return null;
    }

    /**
     * With text "hi", the callback receives "hi" and the call returns "echo:hi"; PluginCenterTest
     * checks both results.
     */
    public Object echo(Context context, HashMap params, KTPluginExecutor.Callback callback) {
        KTPluginExecutor.dispatchExecutionSuccess(callback, params.get("text"));
        return "echo:" + params.get("text");
    }
}
