/*
 * Builds a real Activity so layouts are inflated with an Activity context, then initialises
 * KTResources, ResourceIds and SnsResources. It collects every LayoutIds field, plus one
 * foundation layout and one SNS layout, and inflates each in turn. Failures are gathered instead
 * of thrown, so one run reports every broken layout by its entry name.
 */
package com.elmetia.res;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.elmetia.res.ids.LayoutIds;
import com.lanvotec.foundation.resources.ResourceIds;
import com.lanvotec.plugin.sns.resources.SnsResources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Every layout the code inflates exists and inflates, with the widget classes it names. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsInflateTest {

    @Test
    public void everyLayoutInflates() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        KTResources.init(activity);
        ResourceIds.loadResourceIds(activity);
        SnsResources.loadResourceIds(activity);
        List<Integer> ids = new ArrayList<Integer>();
        // Every public field of LayoutIds is read as an int id, with no filter on modifier or
        // type.
        for (Field field : LayoutIds.class.getFields()) {
            ids.add(field.getInt(null));
        }
        ids.add(ResourceIds.LayoutIds.pullRefreshHeadLayout);
        ids.add(SnsResources.LayoutIds.authDialog);
        List<String> failed = new ArrayList<String>();
        LayoutInflater inflater = LayoutInflater.from(activity);
        for (int id : ids) {
            try {
                // Passing a throwaway parent lets the root's layout params resolve, and
                // attachToRoot false leaves the view unattached.
                inflater.inflate(id, new FrameLayout(activity), false);
            } catch (RuntimeException e) {
                // InflateException is a RuntimeException, so a layout that is missing or names a
                // widget class that cannot be loaded lands here with its entry name.
                failed.add(activity.getResources().getResourceEntryName(id) + ": " + e);
            }
        }
        assertTrue(failed.toString(), failed.isEmpty());
    }
}
