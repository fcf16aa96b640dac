@file:JvmName("IPCImageKt")

package com.ixlalor.camera.next.media

/**
 * Make ownership of image sharable.
 *
 * @return Image of which ownership was made sharable.
 */
inline fun IPCImage.makeOwnershipShareable() = (this as Image).makeOwnershipShareable() as IPCImage

/**
 * Get root [Image]
 *
 * @return The root [Image] of this [Image]. May return itself if it is already a root [Image].
 */
inline val IPCImage.rootImage
	get() = (this as Image).rootImage as IPCImage

/**
 * Get a shared copy of this image.
 *
 * @return Shared copy of this image.
 * @see [Image.shareOwnership]
 */
inline fun IPCImage.shareOwnership() = (this as Image).shareOwnership() as IPCImage
