package com.ixlalor.media;

/**
 * Represents the various Exif directory groups within an image
 */
public enum Ifd
{
	/**
	 * The primary (0th) directory
	 */
	IFD_0,

	/**
	 * The "exif SubIFD" directory
	 */
	EXIF,

	/**
	 * The "gps SubIFD" directory
	 */
	GPS
}
