package com.ixlalor.camera.media

/**
 * Media information.
 */
abstract class AbstractMediaInfo : MediaInfo {

    // Private fields.
    private val _string by lazy { StringBuffer("${javaClass.simpleName}{$contentUri, $type, $lastModifiedTime").also {
        // The string is built once on first use, so later changes to these flags or the URI are
        // not reflected in toString().
        if (isTemporary)
            it.append(", Temporary")
        if (isPending)
            it.append(", Pending")
        it.append('}')
    }.toString() }

    // Check whether object is equal to this or not.
    override fun equals(other: Any?): Boolean = when {
        // Any MediaInfo implementation compares equal if every property matches, so a wrapper
        // equals the object it wraps unless the temporary flag differs.
        other === this -> true
        other is MediaInfo -> (
            other.burstCoverContentUri == this.burstCoverContentUri
                &&  other.burstId == this.burstId
                &&  other.contentUri == this.contentUri
                &&  other.displayName == this.displayName
                &&  other.fileSize == this.fileSize
                &&  other.isPending == this.isPending
                &&  other.isTemporary == this.isTemporary
                &&  other.lastModifiedTime == this.lastModifiedTime
                &&  other.mimeType == this.mimeType
                &&  other.takenTime == this.takenTime
                &&  other.type == this.type)
        else -> false
    }

    // Get hash code.
    override fun hashCode(): Int = contentUri.hashCode()

    // Check whether media is pending or not.
    override val isPending: Boolean
        get() = false

    // Check whether media is temporary or not.
    override val isTemporary: Boolean
        get() = false

    // Get string representation.
    override fun toString(): String = _string
}
