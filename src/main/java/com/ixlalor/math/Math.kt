package com.ixlalor.math

/**
 * Math utilities.
 */
class Math {
    companion object {
        /**
         * Calculate cosine for given degree, precise value will be returned against special angles.
         */
        fun cos(degrees: Int): Double {
            // Kotlin's % keeps the sign of the dividend, so negative angles land in -359..359.
            // That is why the negative special angles are listed too. For example, 450 % 360 is
            // 90.
            return when (degrees % 360) {
                0 -> 1.0
                180, -180 -> -1.0
                // The special angles return exact values. kotlin.math.cos(PI / 2) gives about
                // 6.1E-17, not 0.
                90, 270, -90, -270 -> 0.0
                else -> kotlin.math.cos(java.lang.Math.toRadians(degrees.toDouble()))
            }
        }

        /**
         * Calculate sine for given degree, precise value will be returned against special angles.
         */
        fun sin(degrees: Int): Double {
            // This is the same signed remainder as in cos(). For example, -450 % 360 is -90, which
            // gives exactly -1.0.
            return when (degrees % 360) {
                90, -270 -> 1.0
                0, 180, -180 -> 0.0
                -90, 270 -> -1.0
                else -> kotlin.math.sin(java.lang.Math.toRadians(degrees.toDouble()))
            }
        }
    }
}
