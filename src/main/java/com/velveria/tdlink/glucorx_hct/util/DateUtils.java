package com.velveria.tdlink.glucorx_hct.util;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

	/** The first millisecond of the date's day, as epoch milliseconds in text (m_datetime is compared with it). */
	public static String getDayBeginToStringObj(Date date) {
		return String.valueOf(dayBound(date, 0, 0, 0, 0));
	}

	/** The last millisecond of the date's day, as epoch milliseconds in text. */
	public static String getDayEndToStringObj(Date date) {
		return String.valueOf(dayBound(date, 23, 59, 59, 999));
	}

	private static long dayBound(Date date, int hour, int minute, int second, int millis) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, second);
		calendar.set(Calendar.MILLISECOND, millis);
		return calendar.getTimeInMillis();
	}

	/** Whole days from one date to the other, plus one: less than a day apart gives 1. */
	public static long calculateDifferenceDays(Date from, Date to) {
		return (to.getTime() - from.getTime()) / DAY_MILLIS + 1;
	}

	/** The date in the locale's medium form, after the weekday if asked, before the time if asked. */
	public static String getDateString(Context context, Locale locale, Date date, boolean withTime, boolean withWeekday) {
		String text = DateFormat.getDateInstance(DateFormat.MEDIUM, locale).format(date);
		if (withWeekday) {
			text = new SimpleDateFormat("EEE", locale).format(date) + " " + text;
		}
		return withTime ? text + " " + getTimeString(context, date) : text;
	}

	/** The time of day in the device's 12- or 24-hour form. */
	public static String getTimeString(Context context, Date date) {
		return android.text.format.DateFormat.getTimeFormat(context).format(date);
	}
}
