/*
 * Static date helpers: two-digit padding, yyyy-MM-dd formatting and parsing, and three-way
 * comparisons of two dates by month or by day. The comparisons return SAME, EARLY or LATER from
 * date1's point of view. They use the Date year, month and day getters, so they follow the default
 * time zone and ignore time of day.
 */
package com.welnelio.calendar.util;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CalendarHelper {
	public static final int SAME = 1000;
	public static final int EARLY = 1001;
	public static final int LATER = 1002;
	
	/**
	 * Pads with zeros to at least two digits: 5 gives "05", 12 stays "12".
	 */
	public static String leftPadTwoDigits(int data) {
        DecimalFormat df = new java.text.DecimalFormat("00");
        return df.format(data);
    }
	
	/**
	 * A null date yields an empty string rather than throwing.
	 */
	public final static String getDate(Date aDate) {
		String returnValue = "";
		if (aDate != null) {
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			returnValue = df.format(aDate);
		}
		return (returnValue);
	}
	/**
	 * A string that does not match yyyy-MM-dd throws ParseException to the caller.
	 */
	public final static Date convertStringToDate(String strDate) throws ParseException {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        try {
            return df.parse(strDate);
        } catch (ParseException pe) {
            throw pe;
        }
    }
	
	/**
	 * EARLY means date1's month comes before date2's; example: date1 in March 2020 and date2 in
	 * January 2021 gives EARLY through the year comparison alone.
	 */
	public static int equalsMonth(Date date1,Date date2){
		int result = EARLY;
		if(date1.getYear() == date2.getYear() && date1.getMonth() == date2.getMonth()){
			result = SAME;
		}else if(date1.getYear() < date2.getYear() || (date1.getYear() == date2.getYear() && date1.getMonth() < date2.getMonth())){
			result = EARLY;
		}else{
			result = LATER;
		}
		return result;
	}
	
	/**
	 * Same ordering as equalsMonth but down to the day of month.
	 */
	public static int equalsDate(Date date1,Date date2){
		int result = EARLY;
		if(date1.getYear() == date2.getYear() && 
				date1.getMonth() == date2.getMonth() && 
				date1.getDate() == date2.getDate()){
			result = SAME;
		}else if(date1.getYear() < date2.getYear() ||
				(date1.getYear() == date2.getYear() && (date1.getMonth() < date2.getMonth())) ||
				(date1.getYear() == date2.getYear() && (date1.getMonth() == date2.getMonth() && date1.getDate() < date2.getDate()))
				){
			result = EARLY;
		}else{
			result = LATER;
		}
		return result;
	}
}
