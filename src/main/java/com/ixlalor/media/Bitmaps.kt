package com.ixlalor.media

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF

/**
 * Crop bitmap.
 * @param srcRect Source rectangle in this bitmap, must be in valid region of this bitmap.
 * @param outputWidth Width of output bitmap, default is same as width of [srcRect].
 * @param outputHeight Height of output bitmap, default is same as height of [srcRect].
 */
fun Bitmap.crop(srcRect: Rect, outputWidth: Int = srcRect.width(), outputHeight: Int = srcRect.height()): Bitmap {
    // check source rect
    if (srcRect.left < 0 || srcRect.top < 0 || srcRect.right > width || srcRect.bottom > height) {
        // The rect must lie fully inside this bitmap. Right and bottom may equal width and height
        // because they are exclusive.
        throw IllegalArgumentException("Invalid source rect: $srcRect")
    }

    // check output size
    if (outputWidth <= 0 || outputHeight <= 0) {
        // Zero or negative sizes are rejected here, before Bitmap.createBitmap() is called.
        throw IllegalArgumentException("Invalid output size: ${outputWidth}x$outputHeight")
    }

    // crop and scale
    val output = Bitmap.createBitmap(outputWidth, outputHeight, config)
    // The output keeps this bitmap's config. The source rect is stretched to fill the whole
    // output, so a different aspect ratio distorts the image.
    Canvas(output).let {
        val rect = RectF(0f, 0f, outputWidth.toFloat(), outputHeight.toFloat())
        val paint = Paint().apply {
            // Filtering smooths the result when the output size differs from the source rect.
            isFilterBitmap = true
        }
        it.drawBitmap(this, srcRect, rect, paint)
    }

    // complete
    return output
}
