package com.ixlalor.camera.media

/**
 * Try to extract burst group ID from this [CharSequence] as media content URI path and return result.
 * If group ID is not found, the return value will be null.
 */
fun CharSequence?.tryExtractBurstGroupId(): String? {
    // check parameter
    if (this == null)
        return null

    // check and find media name start index
    var startIndex: Int = lastIndexOf('/')
    // Skip past the last slash so the checks start at the file name; without a slash the whole
    // sequence is treated as the name.
    if (startIndex >= 0)
        ++startIndex
    else
        startIndex = 0

    // check media file name pattern, e.g. "IMG_20200227_104313_002.jpg"
    if ((startIndex + 27) > this.length)
        return null
    // The three digits after index 19 are the sequence number that distinguishes photos in one
    // burst.
    if (this[startIndex + 19] != '_')
        return null
    if (this[startIndex + 23] != '.')
        return null
    when {
        !this[startIndex + 20].isDigit() -> return null
        !this[startIndex + 21].isDigit() -> return null
        !this[startIndex + 22].isDigit() -> return null
    }

    // check prefix
    when {
        this[startIndex] != 'I' -> return null
        this[startIndex + 1] != 'M' -> return null
        this[startIndex + 2] != 'G' -> return null
        this[startIndex + 3] != '_' -> return null
    }

    // check first part
    if (this[startIndex + 12] != '_')
        return null
    when {
        !this[startIndex + 4].isDigit() -> return null
        !this[startIndex + 5].isDigit() -> return null
        !this[startIndex + 6].isDigit() -> return null
        !this[startIndex + 7].isDigit() -> return null
        !this[startIndex + 8].isDigit() -> return null
        !this[startIndex + 9].isDigit() -> return null
        !this[startIndex + 10].isDigit() -> return null
        !this[startIndex + 11].isDigit() -> return null
        !this[startIndex + 13].isDigit() -> return null
        !this[startIndex + 14].isDigit() -> return null
        !this[startIndex + 15].isDigit() -> return null
        !this[startIndex + 16].isDigit() -> return null
        !this[startIndex + 17].isDigit() -> return null
        !this[startIndex + 18].isDigit() -> return null
    }

    // extract burst group ID
    return this.subSequence(0, startIndex + 19).toString()
}
