/*
 * Maps a duration to a tracker bucket code with inclusive bounds; for example, 45 falls into
 * 31..60 and returns BETWEEN_31_60, and any value up to 10, including negatives, gives BELOW_10.
 */
package com.ixlalor.camera

class VideoDurationCode(private val duration: Long) : () -> Int {
    override fun invoke(): Int {
        return when (duration) {
            in Long.MIN_VALUE..10 -> EventTracker.CaptureVideoDuration.BELOW_10.value
            in 11..30 -> EventTracker.CaptureVideoDuration.BETWEEN_11_30.value
            in 31..60 -> EventTracker.CaptureVideoDuration.BETWEEN_31_60.value
            in 61..300 -> EventTracker.CaptureVideoDuration.BETWEEN_61_300.value
            in 301..600 -> EventTracker.CaptureVideoDuration.BETWEEN_301_600.value
            in 601..Long.MAX_VALUE -> EventTracker.CaptureVideoDuration.ABOVE_600.value
            else -> 0
        }
    }
}
