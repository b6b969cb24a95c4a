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
    public void loadsPluginByClassNameAndRunsItsAction() {
        Context context = RuntimeEnvironment.getApplication();
        PluginCenter.setPluginClasses(new ArrayList<String>(Arrays.asList(
                "com/lanvotec/plugin/EchoTestPlugin", "com.lanvotec.plugin.NoSuchPlugin")));
        final Object[] delivered = new Object[1];
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("text", "hi");

        Object ret = KTPluginExecutor.execute(context, "testing", "echo", params, new KTPluginExecutor.Callback() {
            public void onExecutionSuccess(Object obj) {
                delivered[0] = obj;
            }

            public void onExecutionFailure(KTPluginError error) {
                delivered[0] = error;
            }
        });

        assertTrue(PluginCenter.getPlugin("echo") instanceof EchoTestPlugin);
        assertEquals("echo:hi", ret);
        assertEquals("hi", delivered[0]);
    }
}
