/*
 * Holds a weighted rectangle whose edges are fractions of a reference rectangle and converts it to
 * camera2 metering rectangles on the sensor. Constructors either normalize a rectangle against a
 * reference or take fractions directly. toMeteringRectangle maps one region into the zoom-cropped
 * sensor area, and the list extension collects the results while dropping ignorable regions.
 * writeToParcel and CREATOR handle the same five floats in the same order.
 */
package com.ixlalor.camera.next.hardware

import android.graphics.Rect
import android.graphics.RectF
import android.hardware.camera2.params.MeteringRectangle
import android.os.Parcel
import android.os.Parcelable
import android.util.Size

/**
 * Class to represent a normalized Region of Interest.
 * A normalized value is a float in [0, 1].
 */
class NormalizedROI : Parcelable  {

    /**
     * Left position, normalized to [0, 1]
     */
    val left: Float

    /**
     * Top position, normalized to [0, 1]
     */
    val top: Float

    /**
     * Right position, normalized to [0, 1]
     */
    val right: Float

    /**
     * Bottom position, normalized to [0, 1]
     */
    val bottom: Float

    /**
     * Region weight, in [0, 1]
     */
    val weight: Float

    /**
     * True for zero weight or for an empty or inverted box, and toMeteringRectangle returns null
     * for such regions.
     */
    val isIgnoreable: Boolean
        get() = weight <= 0 || left >= right || top >= bottom

    /**
     * Create a NormalizedROI by passing a reference rectangle, and a rectangle
     * in the reference space.
     */
    constructor(refRect: RectF, rect: RectF, weight:Float=1.0f) {
        // Shifts a copy so that the reference's top-left becomes the origin, leaving the caller's
        // rect unchanged; for example, ref (100,50,500,350) and rect (200,125,300,200) give left
        // 0.25, top 0.25, right 0.5 and bottom 0.5.
        val offsetRect = RectF(rect)
        offsetRect.offset(-refRect.left, -refRect.top)

        left = offsetRect.left / refRect.width()
        top = offsetRect.top / refRect.height()
        right = offsetRect.right / refRect.width()
        bottom = offsetRect.bottom / refRect.height()

        this.weight = weight
        // Only the weight is checked, so a rect extending past the reference yields edges outside
        // [0, 1].
        require( weight >=0 && weight <= 1 ) { "Weight must be a value in [0, 1]"}
    }

    constructor(refRect:Rect, rect:Rect, weight:Float=1.0f) {
        val offsetRect = RectF(rect)
        offsetRect.offset(-refRect.left.toFloat(), -refRect.top.toFloat())

        left = offsetRect.left / refRect.width()
        top = offsetRect.top / refRect.height()
        right = offsetRect.right / refRect.width()
        bottom = offsetRect.bottom / refRect.height()

        this.weight = weight
        require( weight >=0 && weight <= 1 ) { "Weight must be a value in [0, 1]"}
    }

    constructor(left:Float, top:Float, right:Float, bottom:Float, weight:Float=1.0f)
    {
        this.left = left
        this.top = top
        this.right = right
        this.bottom = bottom
        this.weight = weight

        require( weight >=0 && weight <= 1 ) { "Weight must be a value in [0, 1]"}
    }

    /**
     * Return the center position, normalized that its value will be in [0, 1]
     */
    val centerX get() = (left + right) / 2

    val centerY get() = (top + bottom) / 2

    /**
     * Writes only the four edges, not the weight, into offset through offset+3, so the array needs
     * at least offset+4 entries.
     */
    fun flatten(array:FloatArray, offset:Int)
    {
        array[offset]   = left
        array[offset+1] = top
        array[offset+2] = right
        array[offset+3] = bottom
    }

    override fun toString(): String {
        return "NormalizedROI : [$left, $top, $right, $bottom], weight : $weight"
    }

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        // A null parcel writes nothing, and the write order here must match the reads in
        // createFromParcel.
        dest?.apply {
            writeFloat(left)
            writeFloat(top)
            writeFloat(right)
            writeFloat(bottom)
            writeFloat(weight)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    fun toMeteringRectangle(sensorSize: Size, digitalZoom:Float) : MeteringRectangle? {
        if (isIgnoreable)
            return null

        // Maps into the central 1/digitalZoom crop of the sensor and rounds to the nearest pixel;
        // for example, 4000x3000 at zoom 2 gives a 2000x1500 area offset by (1000, 750), so a left
        // of 0.25 becomes 1500.
        val sensorWidth = sensorSize.width/digitalZoom
        val sensorHeight = sensorSize.height/digitalZoom
        val dx = (sensorSize.width - sensorWidth)/2
        val dy = (sensorSize.height - sensorHeight)/2
        val l = (left*sensorWidth + dx + 0.5f).toInt()
        val t = (top*sensorHeight + dy + 0.5f).toInt()
        val r = (right*sensorWidth + dx + 0.5f).toInt()
        val b = (bottom*sensorHeight + dy + 0.5f).toInt()
        // A weight of 1 maps to METERING_WEIGHT_MAX and 0.5 to half of it, plus
        // METERING_WEIGHT_MIN.
        val w = (weight * MeteringRectangle.METERING_WEIGHT_MAX).toInt() + MeteringRectangle.METERING_WEIGHT_MIN
        return MeteringRectangle(l, t, r-l, b-t, w)
    }

    companion object {
        /**
         * Creator instance for creation from Parcelable
         */
        @JvmField
        val CREATOR = object : Parcelable.Creator<NormalizedROI> {
            override fun createFromParcel(source: Parcel?): NormalizedROI {
                if (source != null)
                    // Kotlin evaluates arguments left to right, so the floats are read in the
                    // order writeToParcel wrote them.
                    return NormalizedROI(source.readFloat(), source.readFloat(), source.readFloat(), source.readFloat(), source.readFloat())
                else
                    throw IllegalArgumentException("No source")
            }

            override fun newArray(size: Int): Array<out NormalizedROI?> {
                return arrayOfNulls(size)
            }
        }
    }
}
/**
 * Convert normalized ROI list to [MeteringRectangle] array.
 * @param sensorSize Sensor size.
 * @param zoomFactor Zoom factor.
 * @return [MeteringRectangle] array.
 */
fun List<NormalizedROI>.toMeteringRectangles(sensorSize: Size, zoomFactor: Float): Array<MeteringRectangle> {
    // map
    val rects = ArrayList<MeteringRectangle>()
    // Regions for which toMeteringRectangle returns null are skipped.
    for (roi in this) {
        roi.toMeteringRectangle(sensorSize, zoomFactor)?.let {
            rects.add(it)
        }
    }

    // check
    return when {
        // When no region remains, returns one zero-sized, zero-weight rectangle instead of an
        // empty array.
        rects.isEmpty() -> arrayOf(MeteringRectangle(0, 0, 0, 0, 0))
        else -> rects.toTypedArray()
    }
}
