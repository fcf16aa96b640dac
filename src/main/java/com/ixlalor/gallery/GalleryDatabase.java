/*
 * Defines the gallery media content URI, the column names for media id and flags, and the bit
 * masks that test a row's flags value.
 */
package com.ixlalor.gallery;

import android.net.Uri;

/**
 * Database for gallery.
 */
public interface GalleryDatabase {
	
	// Constants
	Uri GALLERY_MEDIA_URI = Uri.parse("content://oneplus.gallery/media");
	String COLUMN_MEDIA_ID = "media_id";
	String COLUMN_ONEPLUS_FLAGS = "oneplus_flags";
	/**
	 * Each flag is one distinct bit, so a flags value of 0x11 tested with bitwise AND holds both
	 * the selfie and favorite bits.
	 */
	int ONEPLUS_FLAG_SELFIE = 0x00000001;
	int ONEPLUS_FLAG_PANORAMA = 0x00000002;
	int ONEPLUS_FLAG_SLOW_MOTION = 0x00000004;
	int ONEPLUS_FLAG_TIME_LAPSE = 0x00000008;
	int ONEPLUS_FLAG_FAVORITE = 0x00000010;
	int ONEPLUS_FLAG_BURST = 0x00020000;
	int ONEPLUSP_FLAG_COVER = 0x00010000;

}
