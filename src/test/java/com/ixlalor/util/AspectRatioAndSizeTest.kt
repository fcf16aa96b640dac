package com.ixlalor.util

import android.graphics.Rect
import android.util.Size
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Aspect ratio of sizes and fitting a ratio into bounds, as resolution and preview selection use them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AspectRatioAndSizeTest {

    @Test
    fun aspectRatioOfCameraSizes() {
        assertEquals(AspectRatio.RATIO_4x3, Size(4000, 3000).aspectRatio)
        // Orientation does not matter: portrait and landscape sizes give the same ratio.
        assertEquals(AspectRatio.RATIO_4x3, Size(3000, 4000).aspectRatio)
        assertEquals(AspectRatio.RATIO_16x9, Size(1920, 1080).aspectRatio)
        assertEquals(AspectRatio.RATIO_1x1, Size(3000, 3000).aspectRatio)
        // 3840x1644 is the 21:9 video size
        assertEquals(AspectRatio.RATIO_21x9, Size(3840, 1644).aspectRatio)
        assertEquals(AspectRatio.RATIO_2x1, Size(2160, 1080).aspectRatio)
    }


    @Test
    fun unknownRatioAndAccuracy() {
        // 1600x1200 is 4:3, 1600x1225 is not within default accuracy
        assertEquals(AspectRatio.UNKNOWN, AspectRatio.get(1600, 1225))
        // 1600/1225 is about 1.306, about 0.027 from the 1.333 of 4:3, which is inside an accuracy
        // of 0.03.
        assertEquals(AspectRatio.RATIO_4x3, AspectRatio.get(1600, 1225, 0.03f))
        // A zero side gives UNKNOWN.
        assertEquals(AspectRatio.UNKNOWN, AspectRatio.get(0, 1080))
        assertEquals(AspectRatio.UNKNOWN, Size(0, 0).aspectRatio)
        // 20:9 (2.222) is nearer to 11:5 (2.2) than to 2:1 with wide accuracy
        assertEquals(AspectRatio.RATIO_11x5, AspectRatio.get(2400, 1080, 0.05f))
    }


    @Test
    fun stretchedSizeKeepsRatioAndRespectsDownOnly() {
        // photo 4000x3000 fits in 2400x2400 box
        assertEquals(Size(2400, 1800), SizeUtils.getRatioStretchedSize(4000, 3000, 2400, 2400, true))
        // small image is not enlarged with downOnly, but is without it
        assertEquals(Size(100, 50), SizeUtils.getRatioStretchedSize(100, 50, 400, 400, true))
        // Without downOnly, 100x50 grows by 400/100 = 4 to 400x200.
        assertEquals(Size(400, 200), SizeUtils.getRatioStretchedSize(100, 50, 400, 400, false))
        // invalid sizes give empty result
        assertEquals(Size(0, 0), SizeUtils.getRatioStretchedSize(0, 50, 400, 400, false))
        // center cropped size covers the box
        val cropped = SizeUtils.getRatioCenterCroppedSize(4000, 3000, 1080, 1080, false)
        // Cropping scales by the larger factor, 1080/3000 = 0.36, which gives 1440x1080.
        assertEquals(1440f, cropped.width, 0.01f)
        assertEquals(1080f, cropped.height, 0.01f)
    }


    @Test
    fun stretchedBoundsAreCenteredInBounds() {
        // 16:9 preview in a 1080x2400 portrait screen
        val bounds = SizeUtils.getRatioStretchedBounds(1080, 1920, Rect(0, 0, 1080, 2400), false)
        // The width fits at scale 1, so the 1920 rows sit in 2400 with (2400 - 1920) / 2 = 240
        // above and below.
        assertEquals(Rect(0, 240, 1080, 2160), bounds)
        // offset bounds stay offset
        val result = Rect()
        assertTrue(SizeUtils.getRatioStretchedBounds(4, 3, Rect(100, 100, 500, 500), false, result))
        // A 4:3 shape in a 400x400 box is 400x300 and sits 50 from the top: 100 + 50 = 150, and
        // 150 + 300 = 450.
        assertEquals(Rect(100, 150, 500, 450), result)
        // Empty bounds return false and leave the result empty.
        assertFalse(SizeUtils.getRatioStretchedBounds(4, 3, Rect(), false, result))
        assertTrue(result.isEmpty)
    }


    @Test
    fun sizeListParsedFromCharacteristicString() {
        // The trailing NUL is dropped, and the sizes keep their order.
        assertEquals(listOf(Size(4000, 3000), Size(1920, 1080)), SizeUtils.stringToSizeList("4000x3000,1920x1080\u0000"))
        assertEquals(listOf(Size(1280, 720)), SizeUtils.stringToSizeList("1280x720"))
        assertEquals(emptyList<Size>(), SizeUtils.stringToSizeList(""))
    }
}
