/*
 * Maps a video resolution and its capture rate to a tracker code. Normal 1080p, 4K and cinema 4K
 * are split into 30 and 60 fps codes, and 720p and 1080p slow motion use the slow-motion codes.
 * Any other combination returns 0.
 */
package com.ixlalor.camera

import com.ixlalor.base.isCloseTo
import com.ixlalor.camera.resolution.Resolution

class VideoResolutionCode(private val videoResolution: Resolution) : () -> Int {
    override fun invoke(): Int {
        // Branches are tried in order and the first match wins. A NaN capture rate counts as 30
        // fps for normal video. Each rate is compared with isCloseTo using 0.1 as its second
        // argument.
        return when {
            //1080P
            videoResolution.is1080Video && (videoResolution.captureRate.isNaN() || videoResolution.captureRate.isCloseTo(30.0, 0.1)) -> EventTracker.CaptureVideoResolution.VIDEO_1920x1080_30.value
            // A 1080p resolution at 240 or 480 fps fails these two branches and reaches the
            // slow-motion branches below.
            videoResolution.is1080Video && videoResolution.captureRate.isCloseTo(60.0, 0.1) -> EventTracker.CaptureVideoResolution.VIDEO_1920x1080_60.value
            //4K
            videoResolution.is4KVideo && (videoResolution.captureRate.isNaN() || videoResolution.captureRate.isCloseTo(30.0, 0.1)) -> EventTracker.CaptureVideoResolution.VIDEO_3840x2160_30.value
            videoResolution.is4KVideo && videoResolution.captureRate.isCloseTo(60.0, 0.1) -> EventTracker.CaptureVideoResolution.VIDEO_3840x2160_60.value
            //CineVideo
            videoResolution.is4KCineVideo && (videoResolution.captureRate.isNaN() || videoResolution.captureRate.isCloseTo(30.0, 0.1)) -> EventTracker.CaptureVideoResolution.VIDEO_3840x1644_30.value
            videoResolution.is4KCineVideo && videoResolution.captureRate.isCloseTo(60.0, 0.1) -> EventTracker.CaptureVideoResolution.VIDEO_3840x1644_60.value
            //SloMo
            //720
            videoResolution.is720Video && videoResolution.captureRate.isCloseTo(120.0, 0.1) -> EventTracker.CaptureSlomoResolution.VIDEO_1280x720_120.value
            // A NaN capture rate matches none of the slow-motion branches, so 720p with no rate
            // returns 0.
            videoResolution.is720Video && videoResolution.captureRate.isCloseTo(480.0, 0.1) -> EventTracker.CaptureSlomoResolution.VIDEO_1280x720_480.value
            videoResolution.is720Video && videoResolution.captureRate.isCloseTo(960.0, 0.1) -> EventTracker.CaptureSlomoResolution.VIDEO_1280x720_960.value
            //1080
            videoResolution.is1080Video && videoResolution.captureRate.isCloseTo(240.0, 0.1) -> EventTracker.CaptureSlomoResolution.VIDEO_1920x1080_240.value
            videoResolution.is1080Video && videoResolution.captureRate.isCloseTo(480.0, 0.1) -> EventTracker.CaptureSlomoResolution.VIDEO_1920x1080_480.value
            else -> 0
        }
    }
}
