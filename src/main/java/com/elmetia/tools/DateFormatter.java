/*
 * Formats a Date as text with one of four patterns: two fixed (24-hour HH:mm and MM-dd HH:mm:ss)
 * and two read from string resources through the Context. Each call builds a fresh
 * SimpleDateFormat with the default locale and time zone, so no formatter state is shared between
 * calls.
 */
package com.elmetia.tools;

import android.content.Context;

import com.elmetia.res.ids.StringIds;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFormatter {
	public static String formatHourMinute(Context context, Date date) {
		String pattern = "HH:mm";
		SimpleDateFormat formatter = new SimpleDateFormat(pattern);

		return formatter.format(date);
	}

	public static String formatDate(Context context, Date date) {
		String pattern = context.getString(StringIds.dateFormat);
		SimpleDateFormat formatter = new SimpleDateFormat(pattern);

		return formatter.format(date);
	}

	public static String formatMonthDayTime(Context context, Date date) {
		String pattern = "MM-dd HH:mm:ss";
		SimpleDateFormat formatter = new SimpleDateFormat(pattern);

		return formatter.format(date);
	}
	
	public static String formatShortDate(Context context, Date date) {
		String pattern = context.getString(StringIds.shortDateFormat);
		SimpleDateFormat formatter = new SimpleDateFormat(pattern);

		return formatter.format(date);
	}
}
