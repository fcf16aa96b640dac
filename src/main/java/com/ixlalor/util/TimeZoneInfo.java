package com.ixlalor.util;

import java.util.Date;
import java.util.TimeZone;

/**
 * Information for time zone.
 */
public class TimeZoneInfo
{
	// Private members.
	private final TimeZone m_TimeZone;
	private final int m_TimeZoneRawOffset; // in milliseconds
	private final int m_TimeZoneDSTSavings; // in milliseconds
	
	
	/**
	 * Initialize new TimeZoneInfo instance.
	 * 
	 * @param timeZone Time zone.
	 */
	public TimeZoneInfo(TimeZone timeZone)
	{
		// Must not be null: the next line dereferences it and throws NullPointerException
		// otherwise.
		m_TimeZone = timeZone;
		// Both offsets are read once here, so any later change to the TimeZone is not reflected.
		m_TimeZoneRawOffset = m_TimeZone.getRawOffset();
		m_TimeZoneDSTSavings = m_TimeZone.getDSTSavings();
	}
	
	
	/**
	 * Get raw offset from UTC to current time zone in milliseconds not considering DST.
	 * 
	 * @return Raw offset in milliseconds.
	 */
	public int getRawOffset()
	{
		return m_TimeZoneRawOffset;
	}
	
	
	/**
	 * Get DST savings in milliseconds.
	 * 
	 * @return DST savings in milliseconds.
	 */
	public int getDSTSavings()
	{
		return m_TimeZoneDSTSavings;
	}
	
	
	/**
	 * Check whether given time is on DST time or not.
	 * 
	 * @param date Date.
	 * @return Whether according time on DST time or not.
	 */
	public boolean inDaylightTime(Date date)
	{
		// Unlike the cached offsets, this asks the wrapped time zone on every call.
		return m_TimeZone.inDaylightTime(date);
	}
}
