/*
 * Base class for plugins that callers look up by name or category and drive with action strings.
 * An action name is matched by reflection to a method on the concrete subclass that takes a
 * Context, a HashMap of parameters and a callback, and that method is then invoked. Subclasses
 * supply identity, category, priority and a generic property source, which the typed property
 * helpers read with fallbacks. Actions can be switched off per plugin through a comma-separated
 * disabled list, recorded in static state shared by all instances.
 */
package com.lanvotec.plugin;

import android.content.Context;
import android.text.TextUtils;

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationData;
import com.lanvotec.util.KTLog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

public abstract class KTPlugin {
    /**
     * Used only as a set of action names that may be disabled, so its values are always null; it
     * is filled on first use.
     */
    private static HashMap<String,String> sensitiveActions;
    /**
     * Keyed by plugin name and shared by every instance. Entries are only ever added, so an action
     * once recorded as disabled stays disabled for that name until the process ends.
     */
    private static HashMap<String, ArrayList<String>> disabledActionsByPlugin=new HashMap<String, ArrayList<String>>();

    public abstract void onCreate(Context context);
    public abstract String getName(Context context);
    public abstract String getCategory(Context context);
    public abstract int getPriority(Context context);
    public abstract String getVersion(Context context);
    public abstract Object property(Context context, String propertyName);
    public String getDisabledActions(Context context){return null;}
    public ArrayList<String> getAbledActions(Context context){return null;}
    public abstract ArrayList<KTPluginError> integrationError(Context context, HashMap<String,Object> params);
    public abstract String localizedName(Context context);
    /**
     * getDeclaredMethod sees only methods declared on the concrete class, not inherited ones. Any
     * failure is printed and reported to the callback as action-not-found with the action name,
     * and null is returned. This includes a missing method and an exception thrown by the action,
     * which invoke wraps. Disabled actions are not checked here.
     */
    final Object invokeAction(Context context, String action, HashMap params, KTPluginExecutor.Callback callback) {
        try {
            Method m=getClass().getDeclaredMethod(action, Context.class, HashMap.class, KTPluginExecutor.Callback.class);
            return m.invoke(this, context, params, callback);
        } catch (Exception e) {
            e.printStackTrace();
            if (callback!=null) {
                callback.onExecutionFailure(KTPluginError.actionNotFoundError(action));
            }
        }
        return null;
    }

    /**
     * Returns true only when the class declares a method with the action signature and the name is
     * not recorded as disabled. An empty action or a missing method gives false.
     */
    public boolean isActionSupported(Context context, String action) {
        if (!TextUtils.isEmpty(action)) {
            try {
                Method m=getClass().getDeclaredMethod(action, Context.class, HashMap.class, KTPluginExecutor.Callback.class);
                return m!=null && !isActionDisabled(context, action);
            } catch (Exception e) {
            }
        }
        return false;
    }
    public ArrayList<String> getSnsFeatures(Context context){
        return getAbledActions(context);
    }
    /**
     * Records which of the sensitive actions (authorize, requestFriends, postStatus)
     * are listed in getDisabledActions for this plugin, and tells whether the given
     * action is one of the recorded disabled actions.
     */
    private boolean isActionDisabled(Context context,String action){
        String pluginName=getName(context);
        if(!TextUtils.isEmpty(action)){
            if(sensitiveActions==null){
                sensitiveActions=new HashMap<String, String>();
                sensitiveActions.put("authorize",null);
                sensitiveActions.put("requestFriends", null);
                sensitiveActions.put("postStatus",null);
            }
            // Entries are matched exactly after splitting on commas, with no trimming. "authorize,
            // postStatus" records authorize but not " postStatus". Names outside the sensitive set
            // are ignored, so "authorize,share" records only authorize.
            String disabledActionsStr=getDisabledActions(context);
            if(!TextUtils.isEmpty(disabledActionsStr)){
                String[] actions=disabledActionsStr.split(",");
                for(int i=0;i<actions.length;i++){
                    String disabledAction=actions[i];
                    if(!TextUtils.isEmpty(disabledAction) && sensitiveActions.containsKey(disabledAction)){
                        ArrayList<String> disabledActions=null;
                        if(disabledActionsByPlugin.containsKey(pluginName)){
                            disabledActions=disabledActionsByPlugin.get(pluginName);
                            if(!disabledActions.contains(disabledAction)){
                                disabledActions.add(disabledAction);
                            }
                        }else{
                            disabledActions=new ArrayList<String>();
                            disabledActions.add(disabledAction);
                            disabledActionsByPlugin.put(pluginName,disabledActions);
                        }
                    }
                }
            }
        }
        if(disabledActionsByPlugin.containsKey(pluginName)){
            ArrayList<String> disabledPluginActions=disabledActionsByPlugin.get(pluginName);
            for(String item:disabledPluginActions){
                KTLog.d("disabledPluginActions", "disabledPluginActions.size:"+disabledActionsByPlugin.size()+"||||"+pluginName+":::action:"+action+"===item"+item);
                if(item.equals(action)){
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * A null property yields defaultValue; any other value is cast straight to String.
     */
    public String stringProperty(Context context, String propertyName, String defaultValue) {
        String v=(String)property(context, propertyName);
        if (v!=null)
            return v;
        return defaultValue;
    }

    /**
     * Only an actual Boolean counts, so the string "true" yields defaultValue.
     */
    public boolean booleanProperty(Context context, String propertyName, boolean defaultValue) {
        Object obj=property(context, propertyName);
        if (obj!=null && obj instanceof Boolean)
            return (Boolean)obj;
        return defaultValue;
    }

    /**
     * Accepts an Integer or a decimal string. For example, "42" gives 42, while "4.2" or "abc"
     * fails parsing and yields defaultValue.
     */
    public int intProperty(Context context, String propertyName, int defaultValue) {
        Object obj=property(context, propertyName);
        if (obj!=null) {
            if (obj instanceof Integer)
                return (Integer)obj;
            else if (obj instanceof String)
                try {
                    return Integer.parseInt((String)obj);
                } catch (NumberFormatException ex) {}
        }
        return defaultValue;
    }

    /**
     * An empty or null name posts nothing.
     */
    public void postNotification(String name, int arg1, int arg2, Object obj) {
        if (!TextUtils.isEmpty(name)) {
            NotificationData data=new NotificationData(name);
            data.arg1 = arg1;
            data.arg2 = arg2;
            data.payload = obj;
            NotificationCenter.postNotification(data);
        }
    }
}
