/*
 * Shifts epoch-millisecond values between UTC and a zone's wall-clock reading. Going to local time
 * adds the raw offset plus the DST savings, and going back subtracts them; the overloads without a
 * zone use the default zone.
 */
package com.ixlalor.util;

import java.util.Date;
import java.util.TimeZone;

public class DateTimeUtils {

	public static long convertToLocalTime(long time) {
		return convertToLocalTime(time, TimeZone.getDefault());
	}

	/**
	 * With a raw offset of 3,600,000 ms and DST active at that instant, another 3,600,000 is
	 * added, making 7,200,000 in all.
	 */
	public static long convertToLocalTime(long time, TimeZone timeZone) {
		int dst = timeZone.inDaylightTime(new Date(time)) ? timeZone.getDSTSavings() : 0;
		return time + timeZone.getRawOffset() + dst;
	}

	public static long convertToLocalTime(long time, TimeZoneInfo timeZone) {
		int dst = timeZone.inDaylightTime(new Date(time)) ? timeZone.getDSTSavings() : 0;
		return time + timeZone.getRawOffset() + dst;
	}

	public static long convertToUTC(long time) {
		return convertToUTC(time, TimeZone.getDefault());
	}

	/**
	 * Daylight time is tested at the instant left after only the raw offset is removed, because
	 * the DST part is not yet known at that point.
	 */
	public static long convertToUTC(long time, TimeZone timeZone) {
		long utcTime = time - timeZone.getRawOffset();
		int dst = timeZone.inDaylightTime(new Date(utcTime)) ? timeZone.getDSTSavings() : 0;
		return utcTime - dst;
	}

	public static long convertToUTC(long time, TimeZoneInfo timeZone) {
		long utcTime = time - timeZone.getRawOffset();
		int dst = timeZone.inDaylightTime(new Date(utcTime)) ? timeZone.getDSTSavings() : 0;
		return utcTime - dst;
	}
}
