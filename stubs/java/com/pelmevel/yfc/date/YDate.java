// Stand-in for the server's YDate: a date value over java.util.Date, written as yyyy-MM-dd.
package com.pelmevel.yfc.date;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Dates keep the instant they were made from (the time of day is not dropped), so a timestamp
 * moved with getNewDate keeps its time. Text is read in the local time zone as yyyy-MM-dd, or with
 * a time as yyyy-MM-dd'T'HH:mm:ss or yyyy-MM-dd HH:mm:ss (optionally with .SSS).
 */
public class YDate extends Date {
	private static final long serialVersionUID = 1L;

	static final String DATE_FORMAT = "yyyy-MM-dd";
	static final String TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

	public YDate(long millis) {
		super(millis);
	}

	public YDate(String value) {
		super(parseMillis(value));
	}

	/**
	 * Reads yyyy-MM-dd with an optional time of day; anything else throws IllegalArgumentException.
	 */
	static long parseMillis(String value) {
		String s = value.trim().replace(' ', 'T');
		String format = s.length() <= 10 ? DATE_FORMAT : s.length() <= 19 ? TIMESTAMP_FORMAT : TIMESTAMP_FORMAT + ".SSS";
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		sdf.setLenient(false);
		try {
			return sdf.parse(s).getTime();
		} catch (ParseException e) {
			throw new IllegalArgumentException("Invalid date: " + value, e);
		}
	}

	static String format(Date d, String format) {
		return new SimpleDateFormat(format).format(d);
	}

	Calendar toCalendar() {
		Calendar cal = Calendar.getInstance();
		cal.setTime(this);
		return cal;
	}

	/**
	 * This date moved by the given number of days (negative goes back), same time of day.
	 */
	public YDate getNewDate(int days) {
		Calendar cal = toCalendar();
		cal.add(Calendar.DAY_OF_MONTH, days);
		return new YDate(cal.getTimeInMillis());
	}

	public YTimestamp getYTimestamp() {
		return YTimestamp.newTimestamp(getTime());
	}

	public String getString() {
		return format(this, DATE_FORMAT);
	}

	@Override
	public String toString() {
		return getString();
	}
}
