package com.ixlalor.gallery2.media

/**
 * Extract burst group ID from image file path.
 * @return Burst group ID would be given image file path without sequence number and extension.
 * If we cannot verify the file name is for burst mode image or not, return null.
 */
fun CharSequence?.tryExtractBurstGroupId() : String? {
    if (this == null)
        return null
    // find file name and compare length
    val fileNameIndex = this.lastIndexOf('/').let { if (it >= 0) it + 1 else 0 }
    // The file name needs at least 27 characters from the start of the name, for example
    // "IMG_20170101_123456_001.jpg" being exactly 27 long.
    if ((fileNameIndex + 27) > this.length)
        return null
    // check filename format
    if (this[fileNameIndex + 19] != '_' || this[fileNameIndex + 23] != '.')
        return null
    for (i in 20..22)
        if (!this[fileNameIndex+i].isDigit())
            return null
    // check ID format
    if (this[fileNameIndex] != 'I'
        || this[fileNameIndex + 1] != 'M'
        || this[fileNameIndex + 2] != 'G'
        || this[fileNameIndex + 3] != '_'
        || this[fileNameIndex + 12] != '_')
        return null
    // Positions 4 to 11 are the eight date digits.
    for (i in 4..11)
        if (!this[fileNameIndex+i].isDigit())
            return null
    // Positions 13 to 18 are the six time digits.
    for (i in 13..18)
        if (!this[fileNameIndex+i].isDigit())
            return null
    // extract
    return subSequence(0, fileNameIndex+19).toString()
}
