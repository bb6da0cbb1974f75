// Stand-in for the server's YTimestamp: a date and time of day, written as yyyy-MM-dd'T'HH:mm:ss.
package com.pelmevel.yfc.date;

import java.util.Calendar;

/**
 * Equality, hashCode and compareTo come from java.util.Date (the instant in milliseconds).
 * The null and high timestamps, stored for "no start date" and "no end date", are
 * 1900-01-01T00:00:00 and 2500-01-01T00:00:00 local time.
 */
public class YTimestamp extends YDate {
	private static final long serialVersionUID = 1L;

	private static final long NULL_MILLIS = parseMillis("1900-01-01");
	private static final long HIGH_MILLIS = parseMillis("2500-01-01");

	protected YTimestamp(long millis) {
		super(millis);
	}

	public static YTimestamp newTimestamp(long millis) {
		return new YTimestamp(millis);
	}

	public static YTimestamp newTimestamp(YTimestamp copy) {
		return new YTimestamp(copy.getTime());
	}

	/**
	 * Reads yyyy-MM-dd'T'HH:mm:ss (or a date alone, as midnight); void text gives null.
	 */
	public static YTimestamp newTimestamp(String value) {
		return value == null || value.trim().length() == 0 ? null : new YTimestamp(parseMillis(value));
	}

	public static YTimestamp getNullTimestamp() {
		return new YTimestamp(NULL_MILLIS);
	}

	public static YTimestamp getHighTimestamp() {
		return new YTimestamp(HIGH_MILLIS);
	}

	public boolean gt(YTimestamp other) {
		return getTime() > other.getTime();
	}

	public boolean lt(YTimestamp other) {
		return getTime() < other.getTime();
	}

	public boolean lte(YTimestamp other) {
		return getTime() <= other.getTime();
	}

	/**
	 * Moves this timestamp to 00:00:00.000 of its day.
	 */
	public void setBeginOfDay() {
		Calendar cal = toCalendar();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		setTime(cal.getTimeInMillis());
	}

	/**
	 * 1 is Sunday, 7 is Saturday.
	 */
	public int getDayOfWeek() {
		return toCalendar().get(Calendar.DAY_OF_WEEK);
	}

	public YTime getYTime() {
		Calendar cal = toCalendar();
		return new YTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
	}

	/**
	 * The day of this timestamp, at 00:00:00.
	 */
	public YDate getYDate() {
		YTimestamp day = newTimestamp(this);
		day.setBeginOfDay();
		return new YDate(day.getTime());
	}

	@Override
	public String getString() {
		return format(this, TIMESTAMP_FORMAT);
	}
}
