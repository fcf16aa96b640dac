package com.ixlalor.gallery2.recyclebin;

/**
 * Metadata keys.
 */
public abstract class Metadata
{
	/**
	 * Key of date when file is added.<br/>
	 * Value should be long value indicates UTC time as milliseconds since January 1, 1970.
	 */
	public static final String KEY_DATE_ADDED = "date_added";
	/**
	 * Key of date when file was last modified.<br/>
	 * Value should be long value indicates UTC time as milliseconds since January 1, 1970.
	 */
	public static final String KEY_DATE_MODIFIED = "date_modified";
	/**
	 * Key of date when file entered the recycle bin.<br/>
	 * Value should be long value indicates UTC time as milliseconds since January 1, 1970.
	 */
	public static final String KEY_DATE_RECYCLED = "date_recycled";
	/**
	 * Key of date when file was taken.<br/>
	 * Value should be long value indicates UTC time as milliseconds since January 1, 1970.
	 */
	public static final String KEY_DATE_TAKEN = "datetaken";
	/**
	 * Key of description.<br/>
	 * Value should be {@link String} to describe the media content.
	 */
	public static final String KEY_DESCRIPTION = "description";
	/**
	 * Key of display name of file.<br/>
	 * Value should be {@link String} to identify file name in recycle bin.
	 */
	public static final String KEY_DISPLAY_NAME = "_display_name";
	/**
	 * Key of duration.<br/>
	 * Value should be long value of millisecond.
	 */
	public static final String KEY_DURATION = "duration";
	/**
	 * Key of file size in bytes.
	 */
	public static final String KEY_FILE_SIZE = "_size";
	/**
	 * Key of height.<br/>
	 * Value should be int value of pixels.
	 */
	public static final String KEY_HEIGHT = "height";
	/**
	 * Key of Latitude.<br/>
	 * Value should be double value.
	 */
	public static final String KEY_LATITUDE = "latitude";
	/**
	 * Key of Longitude.<br/>
	 * Value should be double value.
	 */
	public static final String KEY_LONGITUDE = "longitude";
	/**
	 * Key of ID of media.<br/>
	 * Value should be long.
	 */
	public static final String KEY_MEDIA_ID = "media_id";
	/**
	 * Key of media type description.<br/>
	 * Value should be {@link String} of media type description.
	 */
	public static final String KEY_MEDIA_TYPE = "media_type";
	/**
	 * Key of MIME type of file.<br/>
	 * Value should be {@link String} of MIME type.
	 */
	public static final String KEY_MIME_TYPE = "mime_type";
	/**
	 * Key of OnePlus' unique flags information.<br/>
	 * Value should be {@link String} of OnePlus' unique flags information.
	 */
	public static final String KEY_ONEPLUS_FLAGS = "oneplus_flags";
	/**
	 * Key of orientation.<br/>
	 * Value should be int value of degrees.
	 */
	public static final String KEY_ORIENTATION = "orientation";
	/**
	 * Key of original file path.<br/>
	 * Value should be {@link String} to identify the original path of file outside recycle bin.
	 */
	public static final String KEY_ORIGINAL_FILE_PATH = "original_file_path";
	/**
	 * Key of title of file.<br/>
	 * Value should be {@link String} to identify a title.
	 */
	public static final String KEY_TITLE = "title";
	/**
	 * Key of width.<br/>
	 * Value should be int value of pixels.
	 */
	public static final String KEY_WIDTH = "width";
}
