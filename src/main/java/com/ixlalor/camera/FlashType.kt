package com.ixlalor.camera

/**
 * Flash type.
 */
enum class FlashType {
    /**
     * No flash.
     */
    NONE,

    /**
     * Normal flash.
     */
    NORMAL,

    /**
     * Screen flash.
     */
    SCREEN,
}
