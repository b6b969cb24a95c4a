/*
 * Loads EchoTestPlugin through PluginCenter by class name and runs its "echo" action through
 * KTPluginExecutor. PluginCenter keeps its state in static fields that are read once per JVM. So
 * the test saves initialized, plugins and pluginClassNames by reflection, sets initialized to
 * false so the new class list is used, and restores all three in a finally block. The list holds a
 * slash-separated class name and a class that does not exist. The test expects the echo plugin to
 * load anyway and the missing one not to prevent it.
 */
package com.lanvotec.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class PluginCenterTest {

    @Test
    public void loadsPluginByClassNameAndRunsItsAction() throws Exception {
        // PluginCenter reads its classes once per JVM: the SDK's own (as ElmeTiaCore set them) are
        // put back after this test.
        java.lang.reflect.Field[] fields = {PluginCenter.class.getDeclaredField("initialized"),
                PluginCenter.class.getDeclaredField("plugins"), PluginCenter.class.getDeclaredField("pluginClassNames")};
        Object[] saved = new Object[fields.length];
        for (int i = 0; i < fields.length; i++) {
            fields[i].setAccessible(true);
            saved[i] = fields[i].get(null);
        }
        // fields[0] is initialized; setting it false makes PluginCenter read the class list given
        // in loadsEcho.
        fields[0].set(null, false);
        try {
            loadsEcho();
        } finally {
            // Restored even when an assertion fails, so later tests in the JVM see the SDK's
            // plugins again.
            for (int i = 0; i < fields.length; i++) {
                fields[i].set(null, saved[i]);
            }
        }
    }

    private void loadsEcho() {
        Context context = RuntimeEnvironment.getApplication();
        PluginCenter.setPluginClasses(new ArrayList<String>(Arrays.asList(
                "com/lanvotec/plugin/EchoTestPlugin", "com.lanvotec.plugin.NoSuchPlugin")));
        final Object[] delivered = new Object[1];
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("text", "hi");

        // Looks the action up by category "testing" and action name "echo", passing params with
        // text "hi".
        Object ret = KTPluginExecutor.execute(context, "testing", "echo", params, new KTPluginExecutor.Callback() {
            public void onExecutionSuccess(Object obj) {
                delivered[0] = obj;
            }

            public void onExecutionFailure(KTPluginError error) {
                delivered[0] = error;
            }
        });

        // The slash-separated name must still resolve to EchoTestPlugin.
        assertTrue(PluginCenter.getPlugin("echo") instanceof EchoTestPlugin);
        assertEquals("echo:hi", ret);
        assertEquals("hi", delivered[0]);
    }
}
