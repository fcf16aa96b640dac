/*
 * Groups the string keys and numeric defaults for OZO Audio focus settings in a companion object.
 * The private constructor keeps the class itself from being created outside it. The gain constants
 * rise in steps of 1.0 from zero to high gain.
 */
package com.ixlalor.camera.media

import com.ixlalor.camera.hardware.camera2.wrappers.OPNormalCamcorderImpl

/**
 * OZO Audio focus definitions.
 */
class OzoAudioFocus private constructor() {
    companion object {
        const val MODE                     = "ozoaudio.focus-mode"
        const val AZIMUTH                  = "ozoaudio.focus-azimuth"
        const val ELEVATION                = "ozoaudio.focus-elevation"
        const val SECTOR_WIDTH             = "ozoaudio.focus-sector-width"
        const val SECTOR_HEIGHT            = "ozoaudio.focus-sector-height"
        const val GAIN                     = "ozoaudio.focus-gain"

        /**
         * Unlike the other values, MAX_GAIN is not a compile-time constant: it is read from
         * OPNormalCamcorderImpl through getDouble when the companion is initialized.
         */
        val MAX_GAIN = OPNormalCamcorderImpl.FEATURE_OZO_AUDIO_FOCUS_GAIN_UPDATE_VALUE.getDouble()

        const val ZERO_GAIN                = 0.0
        const val MIN_GAIN                 = 1.0
        const val LOW_GAIN                 = 2.0
        const val DEFAULT_GAIN             = 3.0
        const val HIGH_GAIN                = 4.0
        const val DEFAULT_AZIMUTH          = 0.0
        const val DEFAULT_ELEVATION        = 0.0
        const val DEFAULT_SECTOR_WIDTH     = 100.0
        const val DEFAULT_SECTOR_HEIGHT    = 100.0

        /**
         * A Float, unlike the Double focus values above.
         */
        const val ALLIES_MAX_ZOOM          = 10.0F

        // Allies audio focus sound types
        const val ALLIES_SOUND_TYPE_NORMAL        = "normal"
        const val ALLIES_SOUND_TYPE_FOCUSING      = "focusing"
        const val ALLIES_SOUND_TYPE_ALL_AROUND    = "all_around"
        const val ALLIES_SOUND_TYPE_PANORAMA      = "panorama"
    }
}
