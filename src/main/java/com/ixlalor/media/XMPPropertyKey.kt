package com.ixlalor.media

import com.adobe.xmp.XMPMetaFactory

/**
 * Key of an XMP property: its schema namespace, the namespace's prefix and the property name.
 * @param namespace Schema namespace URI.
 * @param prefix Preferred prefix of namespace.
 * @param name Property name.
 */
class XMPPropertyKey(val namespace: String, val prefix: String, val name: String) {

    /**
     * Runs for every key created, so the prefix is registered before any property using this key
     * is set or serialized.
     */
    init {
        // make namespace known to XMP core so its prefix is used when serializing
        XMPMetaFactory.getSchemaRegistry().registerNamespace(namespace, prefix)
    }


    // Get string representation.
    override fun toString(): String = "$prefix:$name"
}
