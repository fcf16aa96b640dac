package com.ixlalor.media;

import android.util.Rational;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Enumerates the entries of the IFD(s) of TIFF data (EXIF): the 0th IFD, then the EXIF and GPS sub-IFDs.
 */
public class IfdEntryEnumerator implements Closeable
{
	// Largest size of TIFF data read (the EXIF APP1 segment of JPEG can't be larger).
	private static final int MAX_TIFF_DATA_SIZE = 0x10000;
	
	// Entry IDs of sub-IFD pointers.
	private static final int ENTRY_ID_EXIF_IFD_POINTER = 0x8769;
	/**
	 * A pointer entry's 4-byte value is the offset of the sub-IFD from the TIFF header.
	 */
	private static final int ENTRY_ID_GPS_IFD_POINTER = 0x8825;
	
	// Sizes of value types in bytes, by type number.
	private static final int[] TYPE_SIZES = { 0, 1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8 };
	
	
	// Entry.
	private static final class Entry
	{
		public final Ifd ifd;
		public final int id;
		public final int type;
		public final int count;
		/**
		 * Offset of the value data from the TIFF header, either inside the entry itself or pointed
		 * to by it.
		 */
		public final int valueOffset;
		
		public Entry(Ifd ifd, int id, int type, int count, int valueOffset)
		{
			this.ifd = ifd;
			this.id = id;
			this.type = type;
			this.count = count;
			this.valueOffset = valueOffset;
		}
	}
	
	
	// Fields.
	private ByteBuffer m_Buffer;
	private Entry m_CurrentEntry;
	/**
	 * -1 before the first read(); the first read() moves to index 0.
	 */
	private int m_CurrentIndex = -1;
	private final List<Entry> m_Entries = new ArrayList<>();
	
	
	/**
	 * Initialize new IfdEntryEnumerator instance.
	 * @param stream Stream to read TIFF data from.
	 * @param tiffHeaderOffset Offset of TIFF header from current position of stream.
	 * @throws IOException If data can't be read or is not TIFF data.
	 */
	public IfdEntryEnumerator(InputStream stream, long tiffHeaderOffset) throws IOException
	{
		// move to TIFF header
		long remaining = tiffHeaderOffset;
		while (remaining > 0)
		{
			// skip() may return 0 before the end, so one byte is read to tell a stall from the end
			// and still move forward.
			long skipped = stream.skip(remaining);
			if (skipped <= 0)
			{
				if (stream.read() < 0)
					throw new IOException("Unexpected end of stream before TIFF header");
				skipped = 1;
			}
			remaining -= skipped;
		}
		
		// read TIFF data
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		while (output.size() < MAX_TIFF_DATA_SIZE)
		{
			// Each request is capped so the data never exceeds MAX_TIFF_DATA_SIZE; anything past
			// it is not read.
			int count = stream.read(buffer, 0, Math.min(buffer.length, MAX_TIFF_DATA_SIZE - output.size()));
			if (count < 0)
				break;
			output.write(buffer, 0, count);
		}
		ByteBuffer data = ByteBuffer.wrap(output.toByteArray());
		
		// check header
		if (data.remaining() < 8)
			throw new IOException("Not enough TIFF data");
		// "II" and "MM" use the same byte twice, so the order marker reads the same before the
		// buffer order is set.
		int byteOrder = data.getShort(0);
		if (byteOrder == 0x4949)
			data.order(ByteOrder.LITTLE_ENDIAN);
		else if (byteOrder == 0x4D4D)
			data.order(ByteOrder.BIG_ENDIAN);
		else
			throw new IOException("Invalid TIFF byte order");
		// The magic 42 is read only after the order is set, since it is stored in that order.
		if (data.getShort(2) != 42)
			throw new IOException("Invalid TIFF header");
		m_Buffer = data;
		
		// collect entries
		readIfd(Ifd.IFD_0, data.getInt(4));
		// -1 means no pointer; only positive offsets are followed.
		int exifIfdOffset = -1, gpsIfdOffset = -1;
		for (Entry entry : m_Entries)
		{
			if (entry.id == ENTRY_ID_EXIF_IFD_POINTER)
				exifIfdOffset = data.getInt(entry.valueOffset);
			else if (entry.id == ENTRY_ID_GPS_IFD_POINTER)
				gpsIfdOffset = data.getInt(entry.valueOffset);
		}
		if (exifIfdOffset > 0)
			readIfd(Ifd.EXIF, exifIfdOffset);
		if (gpsIfdOffset > 0)
			readIfd(Ifd.GPS, gpsIfdOffset);
	}
	
	
	// Collect entries of an IFD.
	private void readIfd(Ifd ifd, int offset)
	{
		ByteBuffer data = m_Buffer;
		// An offset below 8 would fall inside the header; 2 more bytes are needed for the entry
		// count.
		if (offset < 8 || offset + 2 > data.limit())
			return;
		// The entry count is an unsigned 16-bit value.
		int count = (data.getShort(offset) & 0xFFFF);
		for (int i = 0; i < count; ++i)
		{
			// Entries are 12 bytes each after the 2-byte count: entry 3 starts at offset + 38.
			int entryOffset = offset + 2 + (i * 12);
			// A truncated IFD keeps the entries that fit and drops the rest.
			if (entryOffset + 12 > data.limit())
				break;
			int id = (data.getShort(entryOffset) & 0xFFFF);
			int type = (data.getShort(entryOffset + 2) & 0xFFFF);
			int valueCount = data.getInt(entryOffset + 4);
			// Unknown types count as 1 byte per value.
			int size = (type < TYPE_SIZES.length ? TYPE_SIZES[type] : 1) * valueCount;
			// Values of up to 4 bytes sit in the entry's value field at +8; larger ones are stored
			// elsewhere and that field holds their offset. Two USHORTs (4 bytes) are inline, one
			// RATIONAL (8 bytes) is not.
			int valueOffset = (size <= 4 ? entryOffset + 8 : data.getInt(entryOffset + 8));
			m_Entries.add(new Entry(ifd, id, type, valueCount, valueOffset));
		}
	}
	
	
	/**
	 * Release enumerator.
	 */
	@Override
	public void close()
	{
		m_Entries.clear();
		m_CurrentEntry = null;
		m_Buffer = null;
	}
	
	
	/**
	 * Get ID of current entry.
	 * @return Entry ID.
	 */
	public int currentEntryId()
	{
		// 0 when there is no current entry: before the first read(), after the end, or after
		// close().
		return (m_CurrentEntry != null ? m_CurrentEntry.id : 0);
	}
	
	
	/**
	 * Get value type of current entry (1 BYTE, 2 STRING, 3 USHORT, 4 UINT, 5 URATIONAL, 6 SBYTE, 7 UNDEFINED, 8 SHORT, 9 INT, 10 RATIONAL, 11 FLOAT, 12 DOUBLE).
	 * @return Value type.
	 */
	public int currentEntryType()
	{
		return (m_CurrentEntry != null ? m_CurrentEntry.type : 0);
	}
	
	
	/**
	 * Get IFD of current entry.
	 * @return IFD.
	 */
	public Ifd currentIfd()
	{
		return (m_CurrentEntry != null ? m_CurrentEntry.ifd : null);
	}
	
	
	// Get size of value data of current entry in bytes, or -1 if it is out of data.
	private int getEntryDataSize()
	{
		Entry entry = m_CurrentEntry;
		if (entry == null || m_Buffer == null)
			return -1;
		int size = (entry.type < TYPE_SIZES.length ? TYPE_SIZES[entry.type] : 1) * entry.count;
		// A count of 2^31 or more reads as negative and is rejected here, as is data running past
		// the buffer.
		if (size < 0 || entry.valueOffset < 0 || entry.valueOffset + size > m_Buffer.limit())
			return -1;
		return size;
	}
	
	
	/**
	 * Get raw value data of current entry.
	 * @return Data, or null if it is out of TIFF data.
	 */
	public byte[] getEntryData()
	{
		int size = getEntryDataSize();
		if (size < 0)
			return null;
		byte[] data = new byte[size];
		for (int i = 0; i < size; ++i)
			data[i] = m_Buffer.get(m_CurrentEntry.valueOffset + i);
		return data;
	}
	
	
	/**
	 * Get values of current entry as floating-point numbers (FLOAT, DOUBLE and rational types).
	 * @return Values, or null if type is not one of them.
	 */
	public double[] getEntryDataDouble()
	{
		if (getEntryDataSize() < 0)
			return null;
		Entry entry = m_CurrentEntry;
		double[] values = new double[entry.count];
		for (int i = 0; i < entry.count; ++i)
		{
			// The type is checked per value, so a count of 0 gives an empty array whatever the
			// type.
			switch (entry.type)
			{
				case 11:
					values[i] = m_Buffer.getFloat(entry.valueOffset + i * 4);
					break;
				case 12:
					values[i] = m_Buffer.getDouble(entry.valueOffset + i * 8);
					break;
				case 5:
				case 10:
				{
					Rational rational = getRational(entry, i);
					values[i] = rational.doubleValue();
					break;
				}
				default:
					return null;
			}
		}
		return values;
	}
	
	
	/**
	 * Get values of current entry as integers (BYTE, SBYTE, SHORT, USHORT, INT and UINT types).
	 * @return Values, or null if type is not one of them.
	 */
	public int[] getEntryDataInteger()
	{
		if (getEntryDataSize() < 0)
			return null;
		Entry entry = m_CurrentEntry;
		int[] values = new int[entry.count];
		for (int i = 0; i < entry.count; ++i)
		{
			switch (entry.type)
			{
				case 1:
					values[i] = (m_Buffer.get(entry.valueOffset + i) & 0xFF);
					break;
				case 6:
					values[i] = m_Buffer.get(entry.valueOffset + i);
					break;
				case 3:
					values[i] = (m_Buffer.getShort(entry.valueOffset + i * 2) & 0xFFFF);
					break;
				case 8:
					values[i] = m_Buffer.getShort(entry.valueOffset + i * 2);
					break;
				case 4:
				case 9:
					values[i] = m_Buffer.getInt(entry.valueOffset + i * 4);
					break;
				default:
					return null;
			}
		}
		return values;
	}
	
	
	/**
	 * Get values of current entry as rationals (URATIONAL and RATIONAL types).
	 * @return Values, empty if type is not rational.
	 */
	public Rational[] getEntryDataRational()
	{
		Entry entry = m_CurrentEntry;
		// Unlike the other getters, this returns an empty array rather than null.
		if ((entry == null || (entry.type != 5 && entry.type != 10)) || getEntryDataSize() < 0)
			return new Rational[0];
		Rational[] values = new Rational[entry.count];
		for (int i = 0; i < entry.count; ++i)
			values[i] = getRational(entry, i);
		return values;
	}
	
	
	/**
	 * Get value of current entry as string (STRING type, ended by the first null character).
	 * @return String, or null if type is not string.
	 */
	public String getEntryDataString()
	{
		if (m_CurrentEntry == null || m_CurrentEntry.type != 2)
			return null;
		byte[] data = getEntryData();
		if (data == null)
			return null;
		int length = 0;
		// The string ends at the first null byte; without one, all bytes are used.
		while (length < data.length && data[length] != 0)
			++length;
		return new String(data, 0, length, StandardCharsets.US_ASCII);
	}
	
	
	// Get rational at given index of entry.
	private Rational getRational(Entry entry, int index)
	{
		int offset = entry.valueOffset + index * 8;
		if (entry.type == 5)
		{
			long numerator = (m_Buffer.getInt(offset) & 0xFFFFFFFFL);
			long denominator = (m_Buffer.getInt(offset + 4) & 0xFFFFFFFFL);
			return new Rational((int)numerator, (int)denominator);
		}
		return new Rational(m_Buffer.getInt(offset), m_Buffer.getInt(offset + 4));
	}
	
	
	/**
	 * Move to next entry.
	 * @return True if there is an entry, false at the end.
	 */
	public boolean read()
	{
		if (m_CurrentIndex + 1 >= m_Entries.size())
		{
			m_CurrentEntry = null;
			// The index stays at the end, so further calls keep returning false.
			m_CurrentIndex = m_Entries.size();
			return false;
		}
		m_CurrentEntry = m_Entries.get(++m_CurrentIndex);
		return true;
	}
}
