/*
 * String helpers for trimming "yyyy-MM-dd HH:mm:ss" text, null- and empty-tolerant number parsing,
 * length limiting, city-name cleanup and turning a comma list of weekdays into a display label.
 * isEmpty is the shared emptiness test: it also treats "null" and "false" as empty, and parseInt,
 * parseFloat, isEmptyNum and transformDay all rely on it.
 */
package com.galvonex.qinzaina.tools;

public class StringUtils {

	// yyyy-MM-dd HH:mm:ss 缩短为 HH:mm
	public static String getTime(String date) {
		// Strings shorter than 16 characters are returned as given; otherwise characters 11 to 15
		// are returned, which in the pattern above are HH:mm.
		if (date == null || "".equals(date) || date.length() < 16)
			return date;
		return date.substring(11, 16);
	}

	// yyyy-MM-dd HH:mm:ss 缩短为 yyyy-MM-dd HH:mm
	public static String getLongTime(String date) {
		if (date == null || "".equals(date) || date.length() < 16)
			return date;
		return date.substring(0, 16);
	}

	// yyyy-MM-dd HH:mm:ss 缩短为 yyyy-MM-dd
	public static String getDay(String date) {
		if (date == null)
			return null;

		int index = date.indexOf(" ");
		// Requiring index > 0 means a string that starts with a space comes back unchanged.
		if (index > 0) {
			return date.substring(0, index);
		} else {
			return date;
		}
	}

	/**
	 * 若字串s为null，或者空白，或"false"，或"null" ，都返回true
	 * 
	 * @param s
	 *            :
	 * @return boolean
	 */
	public static boolean isEmpty(String s) {
		return (s == null || s.trim().length() == 0 || s.equals("false") || s
				.equals("null")) ? true : false;
	}

	/**
	 * 判断数值是否为空或为0
	 * 
	 * @param s
	 * @return
	 */
	public static boolean isEmptyNum(String s) {
		// Values within one millionth of zero count as empty, so "0.0000001" returns true;
		// non-numeric text makes Float.parseFloat throw NumberFormatException.
		if (!StringUtils.isEmpty(s)) {
			float f = StringUtils.parseFloat(s);
			if (f < 0.000001 && f > -0.000001) {
				return true;
			}
			return false;
		}
		return true;
	}

	public static String getStr(Object obj) {
		if (obj == null) {
			return "";
		}
		return obj.toString();
	}

	public static String parseString(String str) {
		if (str == null || "null".equals(str) || "NULL".equals(str)) {
			return "";
		} else {
			return str;
		}
	}

	public static int parseInt(String str) {
		if (isEmpty(str))
			return 0;
		else {
			// Decimals round half up for non-negative values: "2.5" gives 2 + 1 = 3 and "2.4"
			// gives 2, while "-2.5" has remainder -0.5 and gives -2.
			if (str.indexOf(".") >= 0) {
				float f = Float.parseFloat(str);
				if (f % 1.0f >= 0.5) {
					return (int) f + 1;
				}
				return (int) f;
			} else {
				return Integer.parseInt(str);
			}
		}
	}

	public static float parseFloat(String str) {
		if (isEmpty(str)) {
			return 0.0f;
		} else {
			return Float.parseFloat(str);
		}
	}

	/**
	 * 向str的index位置插入字符串string，返回修改后的str
	 * 
	 * @param str
	 * @param index
	 * @param string
	 * @return
	 */
	public static String insertString(String str, int index, String string) {
		String s = null;
		if (str == null) {
			s = null;
		} else {
			int len = str.length();
			// An index equal to the length is rejected too, so nothing can be appended at the end:
			// insertString("abc", 1, "X") gives "aXbc", and index 3 returns "abc".
			if (index < 0 || index >= len) {
				return str;
			}

			s = str.substring(0, index) + string
					+ str.substring(index, len);
		}

		return s;
	}

	public static String LimitByLength(String str, int limitNum) {
		// Strings longer than limitNum are cut to limitNum characters plus an ellipsis, so limit 3
		// turns "abcde" into "abc…".
		if (str.length() >= limitNum + 1)
			return str.substring(0, limitNum) + "\u2026";
		else
			return str;
	}
	
	public static boolean CompareNumber(String number1, String number2) {
		// Compares after parseInt, so "2.6" against "2" is 3 > 2, true, and empty values count as
		// 0.
		int num1 = StringUtils.parseInt(number1);
		int num2 = StringUtils.parseInt(number2);
		return num1 > num2;
	}

	/**
	 * 国内城市名称类型若带有“自治区”、“市”、“自治州”等字眼，则做相应的转化！
	 */
	public static String CheckCity(String mCityName) {
		String strReturn = mCityName;
		if (mCityName != null) {
			strReturn = strReturn.replace("自治区", "").replace("自治县", "")
					.replace("自治州", "");

			// Only the first "市" is checked; if it is the last character it is removed, otherwise
			// the name keeps every "市".
			int index = strReturn.indexOf("市");
			if (index == strReturn.length() - 1) {
				strReturn = strReturn.replace("市", "");
			}
		}

		return strReturn;
	}
	
	public static String transformDay(String days){
		// Fixed lists map to fixed labels, with or without a trailing comma; any other order or
		// subset is converted day by day with DateUtil.GetWeek2nd.
		if (StringUtils.isEmpty(days)||days.equals("0")) {
			return "永不";
		}else if (days.equals("1,2,3,4,5,6,7,")||days.equals("1,2,3,4,5,6,7")) {
			return "每天";
		}else if (days.equals("1,2,3,4,5,")||days.equals("1,2,3,4,5")) {
			return "工作日";
		}else if (days.equals("6,7,")||days.equals("6,7")) {
			return "周末";
		}else {
			String[] day = days.split(",");
			if (day!=null&&day.length>0) {
				String s = "";
				for (String item : day) {
					if (!isEmpty(item)) {
						int iDay = parseInt(item);
						s+=DateUtil.GetWeek2nd(iDay)+",";
					}
				}
				// Drops the trailing comma, but a result of two characters or fewer keeps it.
				if (s.length()>2) {
					s = s.substring(0,s.length()-1);
				}
				return s;
			}else{
				// Input such as "," splits into an empty array and lands here.
				return "永不";
			}
		}
	}
}
