package com.ixlalor.camera.next.media

/**
 * Image wrapper.
 */
interface ImageWrapper : Image {

    /**
     * Root image instance.
     */
    val rootImage: Image

    /**
     * Get wrapped image.
     */
    val wrappedImage: Image
}
