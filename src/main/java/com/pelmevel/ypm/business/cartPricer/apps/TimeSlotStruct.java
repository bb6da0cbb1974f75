package com.pelmevel.ypm.business.cartPricer.apps;

import com.pelmevel.yfc.date.YTimestamp;

import java.util.Objects;

/**
 * A time slot from a start to an end date, both inclusive. A null start is open to the past and a
 * null end open to the future. Two slots are equal when their start and end are.
 */
public class TimeSlotStruct {

	private final YTimestamp startDate;

	private final YTimestamp endDate;

	public TimeSlotStruct(YTimestamp startDate, YTimestamp endDate) {
		this.startDate = startDate;
		this.endDate = endDate;
	}

	public YTimestamp getStartDate() {
		return startDate;
	}

	public YTimestamp getEndDate() {
		return endDate;
	}

	/**
	 * An open end maps to the extreme long value, so it compares beyond every date. equals and
	 * hashCode use the same mapping, so two open starts are equal.
	 */
	private static long start(YTimestamp ts) {
		return ts == null ? Long.MIN_VALUE : ts.getTime();
	}

	private static long end(YTimestamp ts) {
		return ts == null ? Long.MAX_VALUE : ts.getTime();
	}

	/**
	 * Whether the two slots share at least one instant.
	 */
	public boolean checkOverlapping(TimeSlotStruct other) {
		// Both ends are inclusive: slots where one ends at the very instant the other starts
		// overlap.
		return start(startDate) <= end(other.endDate) && start(other.startDate) <= end(endDate);
	}

	/**
	 * The common part of the two slots: from the later start to the earlier end, or null when they
	 * do not overlap.
	 */
	public TimeSlotStruct getOverlappingTimeSlot(TimeSlotStruct other) {
		if (!checkOverlapping(other)) {
			return null;
		}
		// On equal starts this slot's start object is kept; an open start is taken only when both
		// starts are open.
		YTimestamp from = start(startDate) >= start(other.startDate) ? startDate : other.startDate;
		YTimestamp to = end(endDate) <= end(other.endDate) ? endDate : other.endDate;
		return new TimeSlotStruct(from, to);
	}

	public boolean equals(Object o) {
		if (!(o instanceof TimeSlotStruct)) {
			return false;
		}
		TimeSlotStruct other = (TimeSlotStruct) o;
		return start(startDate) == start(other.startDate) && end(endDate) == end(other.endDate);
	}

	public int hashCode() {
		return Objects.hash(start(startDate), end(endDate));
	}

	public String toString() {
		return "[" + startDate + " - " + endDate + "]";
	}
}
