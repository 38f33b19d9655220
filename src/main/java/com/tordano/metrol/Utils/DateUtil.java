/*
 * Converts between Date and text with a caller-given pattern, creating a new SimpleDateFormat on
 * each call because that class is not thread-safe; formatting and parsing use the default locale
 * and time zone.
 */
package com.tordano.metrol.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

	/**
	 * @return 按pattern格式化的时间，date为null时为""
	 */
	public static String dateToString(Date date, String pattern) {
		if (date == null) {
			return "";
		}
		return new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * @return 解析出的时间，格式不符时为null
	 */
	public static Date stringtoDate(String str, String pattern) {
		try {
			return new SimpleDateFormat(pattern).parse(str);
		} catch (ParseException e) {
			Utils.printException(e);
			return null;
		}
	}

	/**
	 * @param time 毫秒
	 */
	public static String longToDate(long time, String pattern) throws ParseException {
		return dateToString(new Date(time), pattern);
	}
}
