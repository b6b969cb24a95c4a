/*
 * Turns a configured list of class names into live plugin instances, once per process, and answers
 * lookups by exact name or by category. setPluginClasses must supply the list before initialize
 * runs, because loading iterates it. initialize loads each class, instantiates it, calls onCreate
 * and registers it under its getName. All lookups read the shared plugins table, which exists only
 * after initialize.
 */
package com.lanvotec.plugin;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.lanvotec.util.KTLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;

public class PluginCenter {

    private static final String[] defaultPluginClasses=new String[]{"KTPluginSnsBase"};

    private static boolean initialized;
    private static Hashtable<String, KTPlugin> plugins;
    private static ArrayList<String> pluginClassNames;
    public static final synchronized boolean isInitialized() {
        return initialized;
    }

    public static final void setPluginClasses(ArrayList<String> pluginClassNames)
    {
        PluginCenter.pluginClassNames=pluginClassNames;
    }

    public static final synchronized void initialize(Context context) {
        if (initialized)
            return;
        // The flag is set before loading, so a second or reentrant call returns early even if
        // loading later fails partway.
        initialized=true;

        //find plugin classes
        ArrayList<Class<KTPlugin>> pulginClasses=loadPluginClasses(context);

        //initialize plugins
        plugins=new Hashtable<String, KTPlugin>();
        if (pulginClasses!=null) {
            // newInstance needs an accessible no-argument constructor. A class that fails to
            // construct, or whose onCreate throws, is logged and skipped. A plugin with an empty
            // name is not registered, and a repeated name replaces the earlier plugin.
            for (Class cls : pulginClasses) {
                try {
                    KTPlugin plugin=(KTPlugin)cls.newInstance();
                    plugin.onCreate(context);
                    String name = plugin.getName(context);
                    if (!TextUtils.isEmpty(name)) {
                        plugins.put(name, plugin);
                        KTLog.d("KTPluginCenter", "Initialized plugin: "+plugin.getName(context)+", v"+plugin.getVersion(context));
                    }
                } catch (Exception ex) {
                    KTLog.e("KTPluginCenter", "", ex);
                }
            }
        }
    }

    /**
     * Loads the configured plugin class names and keeps the ones that are KTPlugin subclasses
     */
    private static ArrayList<Class<KTPlugin>> loadPluginClasses(Context context) {
        ArrayList<String> pluginsData=new ArrayList<String>();
        pluginsData=pluginClassNames;

        ArrayList<Class<KTPlugin>> pluginClasses=new ArrayList<Class<KTPlugin>>();
        Class cls;
        String name;
        for (String pluginClassName : pluginsData) {
            // Slash-separated names are accepted, so "com/x/SnsPlugin" becomes "com.x.SnsPlugin".
            // A class that cannot be loaded is skipped without logging.
            name = pluginClassName.replace('/', '.');
            try {
                Log.v("KTPluginCenter", "KTPlugin detect class:" + name);
                cls = null;
                try {
                    cls = Class.forName(name);
                } catch (Exception e) {
                    continue;
                }
                // Keeps strict subclasses only, dropping KTPlugin itself and unrelated classes.
                if (cls!=KTPlugin.class && KTPlugin.class.isAssignableFrom(cls)){
                    Log.v("KTPluginCenter", "KTPlugin find class:" + name);
                    pluginClasses.add(cls);
                }
            } catch (Exception ex) {
                KTLog.e("KTPluginCenter", "", ex);
            }
        }

        return pluginClasses;
    }

    /**
     * Use plugin name to find the plugin
     */
    public static final KTPlugin getPlugin(String pluginName) {
        return plugins.get(pluginName);
    }

    /**
     * Return the plugin with the highest priority of a category
     */
    public static final KTPlugin getPluginByCategory(Context context, String category) {
        ArrayList<KTPlugin> found=getPluginsByCategory(context, category);
        if (found!=null && !found.isEmpty())
            return found.get(0);
        return null;
    }

    /**
     * Category matching is case-insensitive. Returns null for an empty category and an empty list
     * when no plugin matches.
     */
    public static final ArrayList<KTPlugin> getPluginsByCategory(Context context, String category) {
        if (!TextUtils.isEmpty(category)) {
            ArrayList<KTPlugin> found=new ArrayList<KTPlugin> ();
            for (KTPlugin plugin : plugins.values()) {
                if (category.equalsIgnoreCase(plugin.getCategory(context)))
                    found.add(plugin);
            }
            // The comparator swaps its operands, so the list comes out in descending priority:
            // priorities 1, 5, 3 sort to 5, 3, 1. Ties keep the table's iteration order, which is
            // not defined.
            Collections.sort(found, new Comparator(){
                public int comparePlugins(KTPlugin p1, KTPlugin p2) {
                    int v1=p2.getPriority(context);
                    int v2=p1.getPriority(context);

                    return v1==v2 ? 0 : (v1<v2 ? -1 : 1);
                }

                @Override
                public int compare(Object o, Object o1) {
                    KTPlugin p1=(KTPlugin)o;
                    KTPlugin p2=(KTPlugin)o1;

                    return comparePlugins(p1, p2);
                }

            });
            return found;
        }
        return null;
    }

    /**
     * Returns the table's live values view, or null before initialize.
     */
    public static final Collection<KTPlugin> getAllPlugins(Context context) {
        if (plugins!=null)
            return plugins.values();
        return null;
    }
}
