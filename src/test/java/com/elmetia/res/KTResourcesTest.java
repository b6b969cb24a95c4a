/*
 * Checks under Robolectric that the generated id holders name real resources of the right type,
 * and that chosen strings, arrays, drawables, dimens, colors, menus and raw files hold the values
 * the code relies on. setUp takes the application and its Resources and calls KTResources.init
 * before every test. Tests that read the foundation ResourceIds or SnsResources call their
 * loadResourceIds first. assertResolved walks each holder's public static int fields by
 * reflection, so a field added to a holder is checked without any change here.
 */
package com.elmetia.res;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

import com.elmetia.res.ids.ArrayIds;
import com.elmetia.res.ids.ColorIds;
import com.elmetia.res.ids.DimenIds;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.MenuIds;
import com.elmetia.res.ids.RawIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.res.ids.ViewIds;
import com.lanvotec.foundation.resources.ResourceIds;
import com.lanvotec.plugin.sns.resources.SnsResources;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class KTResourcesTest {

    private Application app;
    private Resources res;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        res = app.getResources();
        // Called in every setUp, so each test starts from an initialised KTResources whatever ran
        // before it in the same sandbox.
        KTResources.init(app);
    }

    /** Every field of every holder names a resource of the holder's type. */
    @Test
    public void everyHolderFieldResolvesToItsType() throws Exception {
        // The second argument is the type name that Resources.getResourceTypeName returns, so "id"
        // means a view id and "dimen" a dimension.
        assertResolved(ViewIds.class, "id");
        assertResolved(StringIds.class, "string");
        assertResolved(DimenIds.class, "dimen");
        assertResolved(ColorIds.class, "color");
        assertResolved(ArrayIds.class, "array");
        assertResolved(LayoutIds.class, "layout");
        assertResolved(DrawableIds.class, "drawable");
        assertResolved(MenuIds.class, "menu");
        assertResolved(RawIds.class, "raw");
    }

    @Test
    public void foundationAndSnsNamesResolve() throws Exception {
        // Both loads run before the nested holder classes are read; assertResolved fails on any
        // field that is still 0 when it is read.
        ResourceIds.loadResourceIds(app);
        SnsResources.loadResourceIds(app);
        for (Class<?> c : ResourceIds.class.getDeclaredClasses()) {
            // A null type skips the type check, because one nested class per resource type is
            // walked and no single type name fits them all; only non-zero ids are required here.
            assertResolved(c, null);
        }
        for (Class<?> c : SnsResources.class.getDeclaredClasses()) {
            assertResolved(c, null);
        }
        assertEquals(1024, res.getInteger(ResourceIds.IntegerIds.maxImageWidth));
        assertEquals("layout", res.getResourceTypeName(ResourceIds.LayoutIds.pullRefreshHeadLayout));
    }

    @Test
    public void stringsAndFormats() {
        assertEquals("Cancel", app.getString(StringIds.cancel));
        // Formats keep the %@ placeholders that ToolUtils.formatPlaceholders converts.
        assertEquals("%@ %@", app.getString(StringIds.distance_format));
        // The limit -1 keeps trailing empty pieces, so pieces minus one counts the placeholders
        // even when one ends the text: "a %@ b %@" gives ["a ", " b ", ""], which is 3 - 1 = 2,
        // while limit 0 would drop the last piece and count 1.
        assertEquals(3, app.getString(StringIds.lock_login_recovery_suggestion).split("%@", -1).length - 1);
        // Text that the code appends to keeps its trailing space.
        assertEquals("SDK version: ", app.getString(StringIds.sdk_version_info));
        String policy = app.getString(StringIds.register_policy_text);
        // The clause string must appear word for word inside the full policy text.
        assertTrue(policy.contains(app.getString(StringIds.register_policy_clause)));
    }

    @Test
    public void arrays() {
        String[] codes = res.getStringArray(ArrayIds.country_codes);
        String[] names = res.getStringArray(ArrayIds.country_names);
        String[] abbreviations = res.getStringArray(ArrayIds.country_abbreviations);
        assertTrue(codes.length > 0);
        // The three arrays are parallel: one index picks the code, the name and the abbreviation
        // of one country, so their lengths must match.
        assertEquals(codes.length, names.length);
        assertEquals(codes.length, abbreviations.length);
        // If "CN" were missing, indexOf gives -1 and codes[-1] throws, which also fails the test.
        int cn = Arrays.asList(abbreviations).indexOf("CN");
        assertEquals("86", codes[cn]);
        assertEquals("China", names[cn]);
        // The array must have an even number of entries.
        assertEquals(0, res.getStringArray(ArrayIds.plugin_recommended).length % 2);
        assertEquals("um4kt", res.getStringArray(ArrayIds.plugin_recommended)[0]);
        assertNotNull(res.getStringArray(ArrayIds.plugin_classes));
        // ResourceIds.ArrayIds is read only after loadResourceIds has run.
        ResourceIds.loadResourceIds(app);
        assertTrue(Arrays.asList(res.getStringArray(ResourceIds.ArrayIds.invalidDeviceIds)).contains("000000000000000"));
    }

    @Test
    public void drawablesDimensAndColors() {
        // Two spellings, one resource; the code casts the default avatar to a bitmap.
        assertEquals(DrawableIds.default_avatar, DrawableIds.defaultAvatar);
        assertTrue(res.getDrawable(DrawableIds.defaultAvatar) instanceof BitmapDrawable);
        assertTrue(res.getDrawable(DrawableIds.addFriendButtonBg) instanceof StateListDrawable);
        assertTrue(res.getDimensionPixelSize(DimenIds.titleBarHeight) > 0);
        // Only requires the two colors to differ; neither exact value is checked.
        assertNotEquals(res.getColor(ColorIds.text_black), res.getColor(ColorIds.text_gray));
    }

    @Test
    public void menusCarryTheItemIds() {
        // The PopupMenu only supplies a Menu and a MenuInflater; the bare View is its required
        // anchor and is never shown.
        PopupMenu popup = new PopupMenu(app, new View(app));
        Menu menu = popup.getMenu();
        popup.getMenuInflater().inflate(MenuIds.chat_target_menu, menu);
        assertNotNull(menu.findItem(ViewIds.menu_view_profile));
        assertNotNull(menu.findItem(ViewIds.menu_block_user));
        // Clearing first makes size() at the next check count only the items of the screenshot
        // menu.
        menu.clear();
        popup.getMenuInflater().inflate(MenuIds.screenshotMenu, menu);
        // Three items are expected, though only two of them are looked up by id.
        assertEquals(3, menu.size());
        assertNotNull(menu.findItem(ViewIds.takeScreenshot));
        assertNotNull(menu.findItem(ViewIds.openFile));
    }

    @Test
    public void rawSoundIsAWaveFile() throws Exception {
        // A WAV file starts with the four ASCII bytes "RIFF", so the first four bytes are read and
        // compared.
        InputStream in = res.openRawResource(RawIds.effectOne);
        byte[] head = new byte[4];
        assertEquals(4, in.read(head));
        in.close();
        assertEquals("RIFF", new String(head, "US-ASCII"));
    }

    /**
     * For each public field, including inherited ones, that is static and of type int, reads the
     * value and requires it to be non-zero; when type is not null, it also requires that resource
     * type. Other fields are skipped. Failure messages name "Holder.field".
     */
    private void assertResolved(Class<?> holder, String type) throws IllegalAccessException {
        for (Field f : holder.getFields()) {
            if (!Modifier.isStatic(f.getModifiers()) || f.getType() != int.class) {
                continue;
            }
            int id = f.getInt(null);
            assertNotEquals(holder.getSimpleName() + "." + f.getName(), 0, id);
            if (type != null) {
                assertEquals(holder.getSimpleName() + "." + f.getName(), type, res.getResourceTypeName(id));
            }
        }
    }
}
