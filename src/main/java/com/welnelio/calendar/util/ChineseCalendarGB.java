/*
 * Converts a Gregorian date to a lunar year, month, day and leap flag, then looks that date up in
 * a festival list. It counts whole days from a fixed base day and walks the per-year bit table.
 * toLunar drives the walk through yearDays, monthDays, leapMonth and leapDays, which all read the
 * same table entry for a year. getLunarHoliday checks for the last day of month 12 before its
 * lookup. Both public methods share find and return "" when nothing matches.
 */
package com.welnelio.calendar.util;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * 农历与节日：把公历日期换算成农历，给出当天的农历节日或公历节日，没有节日时返回""。
 * 换算用 1900-2100 年的农历年表，基准日 1900-01-31 为农历 1900 年正月初一。
 */
public class ChineseCalendarGB {

	/**
	 * One entry per lunar year from 1900: bits 15..4 are months 1..12 (1 = 30 days, 0 = 29 days),
	 * bits 3..0 the leap month (0 = none), bit 16 the size of the leap month. The table follows
	 * the new moons and the principal solar terms at Beijing time.
	 */
	private static final int[] LUNAR_INFO = {
			0x04bd8, 0x04ae0, 0x0a570, 0x054d5, 0x0d260, 0x0d950, 0x16554, 0x056a0, 0x09ad0, 0x055d2,
			0x04ae0, 0x0a5b6, 0x0a4d0, 0x0d250, 0x1d255, 0x0b540, 0x0d6a0, 0x0ada2, 0x095b0, 0x14977,
			0x04970, 0x0a4b0, 0x0b4b5, 0x06a50, 0x06d40, 0x1ab54, 0x02b60, 0x09570, 0x052f2, 0x04970,
			0x06566, 0x0d4a0, 0x0ea50, 0x16a95, 0x05ad0, 0x02b60, 0x186e3, 0x092e0, 0x1c8d7, 0x0c950,
			0x0d4a0, 0x1d8a6, 0x0b550, 0x056a0, 0x1a5b4, 0x025d0, 0x092d0, 0x0d2b2, 0x0a950, 0x0b557,
			0x06ca0, 0x0b550, 0x15355, 0x04da0, 0x0a5b0, 0x14573, 0x052b0, 0x0a9a8, 0x0e950, 0x06aa0,
			0x0aea6, 0x0ab50, 0x04b60, 0x0aae4, 0x0a570, 0x05260, 0x0f263, 0x0d950, 0x05b57, 0x056a0,
			0x096d0, 0x04dd5, 0x04ad0, 0x0a4d0, 0x0d4d4, 0x0d250, 0x0d558, 0x0b540, 0x0b6a0, 0x195a6,
			0x095b0, 0x049b0, 0x0a974, 0x0a4b0, 0x0b27a, 0x06a50, 0x06d40, 0x0af46, 0x0ab60, 0x09570,
			0x04af5, 0x04970, 0x064b0, 0x074a3, 0x0ea50, 0x06b58, 0x05ac0, 0x0ab60, 0x096d5, 0x092e0,
			0x0c960, 0x0d954, 0x0d4a0, 0x0da50, 0x07552, 0x056a0, 0x0abb7, 0x025d0, 0x092d0, 0x0cab5,
			0x0a950, 0x0b4a0, 0x0baa4, 0x0ad50, 0x055d9, 0x04ba0, 0x0a5b0, 0x15176, 0x052b0, 0x0a930,
			0x07954, 0x06aa0, 0x0ad50, 0x05b52, 0x04b60, 0x0a6e6, 0x0a4e0, 0x0d260, 0x0ea65, 0x0d530,
			0x05aa0, 0x076a3, 0x096d0, 0x04afb, 0x04ad0, 0x0a4d0, 0x1d0b6, 0x0d250, 0x0d520, 0x0dd45,
			0x0b5a0, 0x056d0, 0x055b2, 0x049b0, 0x0a577, 0x0a4b0, 0x0aa50, 0x1b255, 0x06d20, 0x0ada0,
			0x14b63, 0x09370, 0x049f8, 0x04970, 0x064b0, 0x168a6, 0x0ea50, 0x06b20, 0x1a6c4, 0x0aae0,
			0x092e0, 0x0d2e3, 0x0c960, 0x0d557, 0x0d4a0, 0x0da50, 0x05d55, 0x056a0, 0x0a6d0, 0x055d4,
			0x052d0, 0x0a9b8, 0x0a950, 0x0b4a0, 0x0b6a6, 0x0ad50, 0x055a0, 0x0aba4, 0x0a5b0, 0x052b0,
			0x0b273, 0x06930, 0x07337, 0x06aa0, 0x0ad50, 0x14b55, 0x04b60, 0x0a570, 0x054e4, 0x0d160,
			0x0e968, 0x0d520, 0x0daa0, 0x16aa6, 0x056d0, 0x04ae0, 0x0a9d4, 0x0a4d0, 0x0d150, 0x0f252,
			0x0d520
	};

	private static final int MIN_YEAR = 1900;
	/**
	 * This is the last year with a table entry. The helpers index LUNAR_INFO by year - MIN_YEAR,
	 * so toLunar stops before it reaches any later year.
	 */
	private static final int MAX_YEAR = MIN_YEAR + LUNAR_INFO.length - 1;
	/**
	 * Dividing by this gives an exact day count, because both ends of each difference are UTC
	 * midnights and UTC has no daylight-saving shifts.
	 */
	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;
	/** 1900-01-31 (UTC), 农历1900年正月初一 */
	private static final long BASE_DAY = utcDay(1900, Calendar.JANUARY, 31);

	/**
	 * Keys are month and day as four characters, MMDD, which is the form find builds. The lookup
	 * returns the name of the first entry that matches.
	 */
	private static final String[][] SOLAR_FESTIVALS = {
			{"0101", "元旦"}, {"0214", "情人节"}, {"0308", "妇女节"}, {"0312", "植树节"},
			{"0401", "愚人节"}, {"0501", "劳动节"}, {"0504", "青年节"}, {"0601", "儿童节"},
			{"0701", "建党节"}, {"0801", "建军节"}, {"0910", "教师节"}, {"1001", "国庆节"},
			{"1225", "圣诞节"}
	};

	private static final String[][] LUNAR_FESTIVALS = {
			{"0101", "春节"}, {"0115", "元宵节"}, {"0505", "端午节"}, {"0707", "七夕"},
			{"0715", "中元节"}, {"0815", "中秋节"}, {"0909", "重阳节"}, {"1208", "腊八节"},
			{"1223", "小年"}
	};

	/**
	 * 农历节日；除夕为腊月的最后一天。闰月和表外的年份没有节日。
	 */
	public String getLunarHoliday(Calendar cal) {
		int[] lunar = toLunar(cal);
		// null means the date is before the base day or after the last tabled year. A date in a
		// leap month gets no festival either.
		if (lunar == null || lunar[3] == 1) {
			return "";
		}
		int month = lunar[1];
		int day = lunar[2];
		// The last day of month 12 is 30 when that month's bit is set, else 29, so 除夕 is checked
		// against monthDays instead of a fixed key.
		if (month == 12 && day == monthDays(lunar[0], 12)) {
			return "除夕";
		}
		return find(LUNAR_FESTIVALS, month, day);
	}

	/**
	 * 公历节日
	 */
	public String getCalendarFestival(Calendar cal) {
		// Calendar.MONTH counts from 0, hence the +1. October 1 gives month 10 and day 1, so the
		// key is "1001" and the name is 国庆节.
		return find(SOLAR_FESTIVALS, cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
	}

	private static String find(String[][] festivals, int month, int day) {
		// The key must match the four-character MMDD table keys, so month 8 and day 15 have to
		// become "0815".
		String key = CalendarHelper.leftPadTwoDigits(month) + CalendarHelper.leftPadTwoDigits(day);
		for (String[] festival : festivals) {
			if (festival[0].equals(key)) {
				return festival[1];
			}
		}
		return "";
	}

	/**
	 * Converts the calendar's local date to {lunar year, month, day, 1 if leap month else 0};
	 * null outside the table.
	 */
	private static int[] toLunar(Calendar cal) {
		// Both dates become UTC midnights built from the calendar's own year, month and day
		// fields, so its time zone and time of day do not change the count. For example,
		// 1900-02-01 gives offset 1, which ends as day 2 of month 1 of 1900.
		long offset = (utcDay(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
				cal.get(Calendar.DAY_OF_MONTH)) - BASE_DAY) / DAY_MILLIS;
		if (offset < 0) {
			return null;
		}
		int year = MIN_YEAR;
		// Each pass removes one whole lunar year. When the loop ends, offset is below
		// yearDays(year), which is the sum of that year's regular months and its leap month.
		while (offset >= yearDays(year)) {
			offset -= yearDays(year);
			year++;
			// This is checked right after year++, so yearDays is never called with an index past
			// the table.
			if (year > MAX_YEAR) {
				return null;
			}
		}
		int leap = leapMonth(year);
		for (int month = 1; month <= 12; month++) {
			if (offset < monthDays(year, month)) {
				// offset is zero-based within the month, so the day is offset + 1.
				return new int[]{year, month, (int) offset + 1, 0};
			}
			offset -= monthDays(year, month);
			// 闰月紧跟在同名的月份之后
			if (month == leap) {
				// A leap month carries the same month number as the regular month before it, with
				// the flag set to 1.
				if (offset < leapDays(year)) {
					return new int[]{year, month, (int) offset + 1, 1};
				}
				offset -= leapDays(year);
			}
		}
		// This is reached only if offset outlasts every month, which the year loop prevents for
		// tabled years.
		return null;
	}

	private static long utcDay(int year, int month, int day) {
		GregorianCalendar utc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		// clear() zeroes the time-of-day fields that the constructor filled from the current time,
		// so getTimeInMillis returns midnight of the given day.
		utc.clear();
		utc.set(year, month, day);
		return utc.getTimeInMillis();
	}

	private static int yearDays(int year) {
		// 348 is twelve 29-day months. Each set bit among bits 15..4 adds a day for a 30-day
		// month, and the leap month's days are added at the end.
		int days = 348;
		// The loop visits 0x8000 down to 0x10, which is twelve bits. Stopping above 0x8 keeps the
		// leap-month nibble out of the count.
		for (int bit = 0x8000; bit > 0x8; bit >>= 1) {
			if ((LUNAR_INFO[year - MIN_YEAR] & bit) != 0) {
				days++;
			}
		}
		return days + leapDays(year);
	}

	private static int leapMonth(int year) {
		return LUNAR_INFO[year - MIN_YEAR] & 0xf;
	}

	private static int leapDays(int year) {
		if (leapMonth(year) == 0) {
			return 0;
		}
		// Bit 16 gives the leap month's size, and it is read only when a leap month exists. With
		// leap month 0, the year has no extra days.
		return (LUNAR_INFO[year - MIN_YEAR] & 0x10000) != 0 ? 30 : 29;
	}

	private static int monthDays(int year, int month) {
		// Month 1 maps to 0x8000 (bit 15) and month 12 to 0x10 (bit 4). A set bit means the month
		// has 30 days.
		return (LUNAR_INFO[year - MIN_YEAR] & (0x10000 >> month)) != 0 ? 30 : 29;
	}
}
