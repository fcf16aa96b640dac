package com.ixlalor.media;

import com.adobe.xmp.XMPMeta;

/**
 * Object (usually an encoded image) which carries XMP metadata.
 */
public interface XMPContainer
{
	/**
	 * Get XMP metadata.
	 * @return XMP metadata, or null if there is none.
	 */
	XMPMeta getXMPMeta();
	
	
	/**
	 * Replace all XMP metadata.
	 * @param xmpMeta New XMP metadata, or null to remove it.
	 */
	void replaceXMPMeta(XMPMeta xmpMeta);
	
	
	/**
	 * Set XMP property, creating XMP metadata if needed.
	 * @param key Property key.
	 * @param value Value; a {@link java.util.Collection} or array is written as an ordered array of its items, null removes the property.
	 * @return True if property was set.
	 */
	boolean setXMPProperty(XMPPropertyKey key, Object value);
}
