package com.ixlalor.camera.media

/**
 * Pattern of the name of a photo saved in a burst: the name of the burst followed by "_" and the
 * 3-digit index of the photo (see BurstPhotoSavingTask), optionally "__" and a 2-digit suffix
 * given to a renamed duplicate, and the extension.
 */
private val BURST_PHOTO_NAME_PATTERN = Regex("^(.+)_\\d{3}(__\\d{2})?\\.[^.]+$")


/**
 * Try extracting ID of burst photo group from this file name, such as "IMG_20200101_120000" from
 * "IMG_20200101_120000_001.jpg".
 * @return ID of burst photo group, or Null if this is not the name of a photo of burst.
 */
fun String.tryExtractBurstGroupId(): String? = BURST_PHOTO_NAME_PATTERN.matchEntire(this)?.groupValues?.get(1)
