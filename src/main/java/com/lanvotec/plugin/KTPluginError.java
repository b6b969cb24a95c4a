/*
 * Plugin-level error type with fixed codes from 10001 to 10004. Each factory builds a fresh error
 * on every call and stores the missing parameter, plugin or action name as context. The not-ready
 * error is one shared instance.
 */
package com.lanvotec.plugin;

import com.lanvotec.error.LanvotecError;

public class KTPluginError extends LanvotecError {
    public static final int CODE_REQUIRED_PARAMS_MISSED=10001;
    public static final int CODE_PLUGIN_NOT_FOUND=10002;
    public static final int CODE_ACTION_NOT_FOUND=10003;
    public static final int CODE_PLUGINCENTER_NOT_READY=10004;

    public static final KTPluginError PLUGINCENTER_NOT_READY = new KTPluginError(CODE_PLUGINCENTER_NOT_READY, "Plugin center not ready", "", "", null);

    public static final KTPluginError pluginNotFoundError(Object context) {
        return new KTPluginError(CODE_PLUGIN_NOT_FOUND, "Plugin not found", "", "", context);
    }

    public static final KTPluginError actionNotFoundError(Object context) {
        return new KTPluginError(CODE_ACTION_NOT_FOUND, "Action not found", "", "", context);
    }

    public static final KTPluginError requiredPramsMissedError(Object context) {
        return new KTPluginError(CODE_REQUIRED_PARAMS_MISSED, "Required parameters missed", "", "", context);
    }

    /**
     * The fields assigned here are declared in LanvotecError. Every factory above passes empty
     * strings for failureReason and recoverySuggestion.
     */
    public KTPluginError(int code, String description, String failureReason, String recoverySuggestion, Object context) {
        this.code=code;
        this.description=description;
        this.failureReason=failureReason;
        this.recoverySuggestion=recoverySuggestion;
        this.context=context;
    }
}
