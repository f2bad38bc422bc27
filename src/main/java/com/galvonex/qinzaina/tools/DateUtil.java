package com.galvonex.qinzaina.tools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date helpers. Dates alone are "yyyy-MM-dd" (title, calendar extras, birthday), times are
 * "yyyy-MM-dd HH:mm:ss"; a new SimpleDateFormat is made per call.
 */
public class DateUtil {

	public static final String DATE_FORMAT = "yyyy-MM-dd";
	public static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	// 位置点的rtime: 14位，如20150308143005
	public static final String RTIME_FORMAT = "yyyyMMddHHmmss";

	private static final String[] WEEK = { "周日", "周一", "周二", "周三", "周四", "周五", "周六", "周日" };

	public static String convertDateToString(Date date) {
		return convertDateToString(DATE_FORMAT, date);
	}

	public static String convertDateToString(String format, Date date) {
		// Uses the default locale and time zone. A new instance is made each time because
		// SimpleDateFormat is not thread-safe.
		return new SimpleDateFormat(format).format(date);
	}

	public static Date convertStringToDate(String date) throws ParseException {
		return new SimpleDateFormat(DATE_FORMAT).parse(date);
	}

	/**
	 * Today at 00:00, so it compares equal to a date parsed from the calendar.
	 */
	public static Date getCurrentDateD() {
		try {
			// The round trip through the date string drops the time of day.
			return convertStringToDate(getCurrentDate());
		} catch (ParseException e) {
			// This fallback keeps the time of day, so it will not compare equal to a parsed
			// calendar date.
			return new Date();
		}
	}

	public static String getCurrentDate() {
		return convertDateToString(DATE_FORMAT, new Date());
	}

	public static String getCurrentTime() {
		return convertDateToString(TIME_FORMAT, new Date());
	}

	/**
	 * Milliseconds from start to end, both in TIME_FORMAT; 0 when either cannot be parsed.
	 */
	public static long getTimeDif(String start, String end) {
		SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT);
		try {
			// Negative when end is before start. Example: 14:30:05 to 14:31:05 on the same day
			// gives 60000.
			return sdf.parse(end).getTime() - sdf.parse(start).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * Turns a 14-digit rtime into TIME_FORMAT; an rtime that does not parse is returned as it is.
	 */
	public static String formatDateTime(String rtime) {
		try {
			// SimpleDateFormat is lenient by default, so an out-of-range month such as 13 rolls
			// into the next year instead of failing.
			Date date = new SimpleDateFormat(RTIME_FORMAT).parse(rtime);
			return convertDateToString(TIME_FORMAT, date);
		} catch (ParseException e) {
			return rtime;
		}
	}

	/**
	 * 星期几: 1~7 为周一~周日 (0 也为周日)
	 */
	public static String GetWeek2nd(int day) {
		// Any day outside 0 to 7 throws ArrayIndexOutOfBoundsException.
		return WEEK[day];
	}
}
