package com.elmetia.res;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import android.content.Context;
import android.content.res.Resources;

import com.elmetia.res.ids.ArrayIds;
import com.elmetia.res.ids.ColorIds;
import com.elmetia.res.ids.DimenIds;
import com.elmetia.res.ids.DrawableIds;
import com.elmetia.res.ids.LayoutIds;
import com.elmetia.res.ids.MenuIds;
import com.elmetia.res.ids.RawIds;
import com.elmetia.res.ids.StringIds;
import com.elmetia.res.ids.ViewIds;

/**
 * Fills the holders in com.elmetia.res.ids by name from the host app's own package, as the
 * foundation's ResourceIds does. A field's resource name is the field name; layouts, drawables,
 * menus and raw files take it lower-cased with '_' between words (topicItem -> topic_item).
 * A name the app lacks leaves 0.
 */
public class KTResources {

	public static void init(Context context) {
		Resources resources = context.getResources();
		String packageName = context.getPackageName();
		load(resources, packageName, ViewIds.class, "id", false);
		load(resources, packageName, StringIds.class, "string", false);
		load(resources, packageName, DimenIds.class, "dimen", false);
		load(resources, packageName, ColorIds.class, "color", false);
		load(resources, packageName, ArrayIds.class, "array", false);
		load(resources, packageName, LayoutIds.class, "layout", true);
		load(resources, packageName, DrawableIds.class, "drawable", true);
		load(resources, packageName, MenuIds.class, "menu", true);
		load(resources, packageName, RawIds.class, "raw", true);
	}

	private static void load(Resources resources, String packageName, Class<?> holder, String type, boolean fileName) {
		for (Field field : holder.getFields()) {
			if (!Modifier.isStatic(field.getModifiers()) || field.getType() != int.class) {
				continue;
			}
			String name = fileName ? fileName(field.getName()) : field.getName();
			try {
				field.setInt(null, resources.getIdentifier(name, type, packageName));
			} catch (IllegalAccessException e) {
				// the holders' fields are public
			}
		}
	}

	/** topicItem -> topic_item; default_avatar stays. */
	static String fileName(String field) {
		return field.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase(java.util.Locale.US);
	}
}
