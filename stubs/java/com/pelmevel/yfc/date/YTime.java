// Stand-in for the server's YTime: a time of day to the second, written as HH:mm:ss.
package com.pelmevel.yfc.date;

public class YTime {
	private final int secondOfDay;

	public YTime(int hour, int minute, int second) {
		this.secondOfDay = hour * 3600 + minute * 60 + second;
	}

	/**
	 * Reads HH:mm or HH:mm:ss (as java.sql.Time.toString() writes it).
	 */
	public YTime(String value) {
		String[] parts = value.trim().split(":");
		int s = 0;
		for (int i = 0; i < 3; i++) {
			s = s * 60 + (i < parts.length ? Integer.parseInt(parts[i]) : 0);
		}
		this.secondOfDay = s;
	}

	public boolean gt(YTime other) {
		return secondOfDay > other.secondOfDay;
	}

	public boolean lt(YTime other) {
		return secondOfDay < other.secondOfDay;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof YTime && ((YTime) o).secondOfDay == secondOfDay;
	}

	@Override
	public int hashCode() {
		return secondOfDay;
	}

	public String getString() {
		return String.format("%02d:%02d:%02d", secondOfDay / 3600, secondOfDay / 60 % 60, secondOfDay % 60);
	}

	@Override
	public String toString() {
		return getString();
	}
}
