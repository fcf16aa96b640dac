package com.ixlalor.camera.widget

import android.content.Context
import android.os.Looper
import android.util.AttributeSet

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.threading.Dispatcher
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.Vibrator

import java.util.ArrayList
import java.util.HashMap

/**
 * Knob view which is bound to data.
 */
open class DataKnobView<TValue> : KnobView
{
    /**
     * Data for specific anchor.
     *
     */
    class Data<TData>(
            /// Anchor to which data is bound.
            val anchor: Anchor? = null,
            /// Value of data.
            val value: TData)
    {
        /// Angle of this data in degrees.
        internal var angle = Float.NaN
        /// Index of this info in list of knob view.
        internal var index = 0
        /// Index of previous anchor of this data (-1 for base data).
        internal var prevAnchorIndex = -1

        /**
         * The angle prints as NaN until prepareData has run.
         */
        override fun toString() = "[${super.toString()} anchor: $anchor, value: $value, angle: $angle, index: $index]"
    }


    // Private fields.
    private val anchorDataMap = HashMap<Anchor, Data<TValue>>()
    private val dataList = ArrayList<Data<TValue>>()
    private var _data: Data<TValue>? = null
    private var isChangingDataBySelf = false
    private var isDataPrepared = false
    // Preparation is queued on the current dispatcher and runs once, however many times data
    // changes before it runs.
    private val prepareDataOperation = UniqueDispatcherOperation(Dispatcher.current, this::prepareData)


    /**
     * Initialize new DataKnobView instance.
     *
     * @param context Context.
     * @param attrs Attributes.
     */
    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs)


    /**
     * Add anchor point into list (not supported).
     */
    @Suppress("UNUSED_PARAMETER")
    @AccessOnDependencyThread
    override fun addAnchor(anchor: Anchor): Unit = throw IllegalAccessException("Unsupported operation")


    /**
     * Add anchor points into list (not supported).
     */
    @Suppress("UNUSED_PARAMETER")
    @AccessOnDependencyThread
    override fun addAnchors(anchors: Collection<Anchor>): Unit = throw IllegalAccessException("Unsupported operation")


    /**
     * Add [Data] into list at given index.
     *
     * @param index Index of data to add.
     * @param data Data to add.
     */
    @Suppress("UNUSED_PARAMETER")
    @AccessOnDependencyThread
    fun addData(index: Int, data: Data<TValue>)
    {
        // check state
        verifyAccess()

        // check index
        if(index < 0 || index > dataList.size)
        {
            // The index may equal the size, which appends the data at the end.
            throw IllegalArgumentException("Index out of bounds, index : "+ index + ", data size : " + dataList.size)
        }

        // add anchor if needed.
        val anchor = data.anchor
        if (anchor != null)
        {
            // Data that has an anchor also registers that anchor with the base knob, so the knob
            // can snap to it.
            super.addAnchor(anchor)
            anchorDataMap[anchor] = data
        }

        // add data
        dataList.add(index, data)

        // prepare data later
        isDataPrepared = false
        prepareDataOperation.schedule()
    }

    /**
     * Add [Data].
     *
     * @param data Data to add.
     */
    @Suppress("UNUSED_PARAMETER")
    @AccessOnDependencyThread
    fun addData(vararg data: Data<TValue>)
    {
        // check state
        verifyAccess()

        // schedule preparation
        for(item in data)
        {
            // Each item is appended in order, and every append queues the same single preparation.
            this.addData(item)
        }
    }

    /**
     * Add [Data].
     *
     * @param data Data to add.
     */
    @Suppress("UNUSED_PARAMETER")
    @AccessOnDependencyThread
    fun addData(data: Data<TValue>)
    {
        // check state
        verifyAccess()

        // add anchor if needed
        val anchor = data.anchor
        if (anchor != null)
        {
            super.addAnchor(anchor)
            anchorDataMap[anchor] = data
        }

        // add data
        dataList.add(data)

        // prepare data later
        isDataPrepared = false
        prepareDataOperation.schedule()
    }


    /**
     * Calculate distance between two distinct values.
     *
     * @param v1 First value.
     * @param v2 Second value.
     * @return Distance of given values.
     */
    @AccessOnDependencyThread
    protected open fun onCalculateDistance(v1: TValue, v2: TValue): Float = Float.NaN


    /**
     * Clear all data.
     */
    @AccessOnDependencyThread
    override fun clearAnchors()
    {
        verifyAccess()
        // Clearing anchors also clears all data, so anchors and data never get out of step.
        clearData()
    }


    /**
     * Clear all data.
     */
    @AccessOnDependencyThread
    fun clearData()
    {
        // check state
        verifyAccess()

        // clear anchor
        super.clearAnchors()

        // clear data
        dataList.clear()
        anchorDataMap.clear()

        // prepare data later
        isDataPrepared = false
        prepareDataOperation.schedule()
    }


    /**
     * Find data with given value.
     *
     * @param value Value for the data.
     * @return Found [Data] or Null if data not found.
     */
    @AccessOnDependencyThread
    protected fun findData(value: TValue?) = dataList.find { data ->
        if (value != null)
            // Equality comes from onCheckEquality, which returns false by default, so subclasses
            // must override it before a non-null value can be found.
            onCheckEquality(data.value, value)
        else
            data.value == null
    }


    /**
     * Find nearest data which is distinct with given value.
     *
     * @param value Distinct value.
     * @return Nearest [Data] of given value.
     */
    @AccessOnDependencyThread
    fun findNearestData(value: TValue): Data<TValue>?
    {
        // find data
        var dataFound: Data<TValue>? = null
        // The default distance is NaN, and comparisons with NaN are false, so without an override
        // this returns null.
        var minDistance = Float.POSITIVE_INFINITY
        dataList.forEach { data ->
            val distance = this.onCalculateDistance(data.value, value)
            if(minDistance > distance)
            {
                dataFound = data
                minDistance = distance
            }
        }

        // complete
        return dataFound
    }


    // Find nearest data of given angle.
    @AccessOnDependencyThread
    private fun findNearestData(angle: Float): Data<TValue>?
    {
        // get base data
        if (dataList.isEmpty())
            // The first item is the starting candidate, and an item replaces it only when it is
            // strictly closer, so a tie keeps the earlier item.
            return null

        // find data
        var dataFound: Data<TValue> = dataList[0]
        dataList.forEach { data ->
            if (Math.abs(data.angle - angle) < Math.abs(dataFound.angle - angle))
                dataFound = data
        }

        // complete
        return dataFound
    }


    // Notify data has been changed.
    @AccessOnDependencyThread
    private fun notifyDataChanged(prevData: Data<TValue>?, newData: Data<TValue>?, isAngleChanged: Boolean)
    {
        // notify method changed
        this.onDataChanged(prevData, newData, isAngleChanged)
        this.dataChangedListener?.invoke(prevData, newData, isAngleChanged)
    }


    /**
     * Called when knob angle changed.
     */
    @AccessOnDependencyThread
    override fun onAngleChanged(angle: Float, currentInfo: AnchorInfo?, previousInfo: AnchorInfo?, nextInfo: AnchorInfo?)
    {
        // call super
        super.onAngleChanged(angle, currentInfo, previousInfo, nextInfo)

        // update data if needed
        if (this.isChangingDataBySelf || this.dataList.isEmpty())
            // Angle changes made by the data setter itself, or made when there is no data, are not
            // treated as user selection.
            return

        // find data
        val data = this.findNearestData(angle)
        // Comparing by index ignores angle moves that stay on the same data, so the listener fires
        // only when the selected item changes.
        if (this._data?.index == data?.index)
            return

        // change data
        val prevData = this._data
        this._data = data
        this.notifyDataChanged(prevData, data, true)
    }


    /**
     * Check two distinct values are equal.
     *
     * @param v1 First value.
     * @param v2 Second value.
     * @return True if two values are equivalent, False otherwise.
     */
    @AccessOnDependencyThread
    protected open fun onCheckEquality(v1: TValue, v2: TValue): Boolean = false


    /**
     * Called when data (value) changed.
     *
     * @param prevData Previous data.
     * @param data New data.
     * @param fromUser Whether the change is made by user.
     */
    @AccessOnDependencyThread
    protected open fun onDataChanged(prevData: Data<TValue>?, data: Data<TValue>?, fromUser: Boolean)
    {
        // check operation source
        if (!fromUser)
            return

        // vibrate
        // check whether the anchor changed or not
        val isAnchorChanged = data?.anchor != null || if(prevData?.anchor != null)
            {
                false
            } else
            {
                // A change between unanchored items counts as an anchor change only when they fall
                // in different anchor segments.
                prevData?.prevAnchorIndex != data?.prevAnchorIndex
            }
        val context = this.context ?: return
        if(isAnchorChanged)
        {
            Vibrator.vibrate(context, Vibrator.VIBRATE_SCENE_ID_ADJUST_KNOB)
        }
    }


    // Calculate data angle according to anchor point.
    @AccessOnDependencyThread
    override fun onEvaluateMagneticAngle(angle: Float): Float
    {
        // check data
        if (this.dataList.isEmpty())
            // With no data, the angle is not snapped.
            return angle


        // find nearest data of angle.
        val data = findNearestData(angle)

        // complete
        return data?.angle ?: angle
    }


    // Prepare data list.
    @AccessOnDependencyThread
    private fun prepareData()
    {
        // check state
        if (this.isDataPrepared)
            // Anchors must be in non-decreasing angle order, or preparation throws.
            return

        // set index and previous anchor index of each data
        var anchorAngle = 0.0f
        var anchorIndex = -1
        // In the first pass, each item records the index of the closest anchor at or before it, or
        // -1 if there is none.
        dataList.forEachIndexed { index, data ->
            data.index = index
            data.anchor?.let { anchor ->
                // check anchor
                if(anchor.angle < anchorAngle)
                {
                    throw IllegalStateException("Anchor angle decreasing detected!! " + this@DataKnobView)
                }
                // update anchor
                anchorAngle = anchor.angle
                data.angle = anchorAngle

                // set the anchor index of current data
                data.prevAnchorIndex = index
                anchorIndex = index
            }?: run {
                data.prevAnchorIndex = anchorIndex
            }
        }

        // get scaled data angle
        anchorIndex = dataList.lastIndex
        // The second pass walks backwards, so nextNextAnchorIndex holds the closest anchor after
        // the current item.
        var nextNextAnchorIndex: Int = -1
        for(data in dataList.reversed().iterator())
        {
            data.anchor?.let { anchor ->
                nextNextAnchorIndex = anchorIndex
            }?: run {
                // prev anchor index
                val prevAnchorIndex: Int = if(data.prevAnchorIndex == -1)
                {
                    0
                } else
                {
                    data.prevAnchorIndex
                }

                val nextAnchorIndex: Int = if(nextNextAnchorIndex == -1)
                {
                    dataList.lastIndex
                } else
                {
                    nextNextAnchorIndex
                }
                // scaled angle
                // prev prev margin
                val anchorIndexBins: Int = nextAnchorIndex - prevAnchorIndex
                val anchorIndexOffset: Int = data.index - prevAnchorIndex
                // An unanchored item gets an angle spread evenly between the two anchors around
                // it. For example, with anchors at indices 0 (90°, back range 10) and 4 (200°,
                // front range 10), index 2 gets 100 + 100·2/4 = 150°.
                val prevPrev: Float = if(data.prevAnchorIndex == -1)
                {
                    0.0f
                } else
                {
                    val rangeBack: Float = if(dataList[prevAnchorIndex].anchor?.actionRangeBack!!.isNaN()) 0.0f else  dataList[prevAnchorIndex].anchor?.actionRangeBack!!
                    dataList[prevAnchorIndex].anchor?.angle!! + rangeBack
                }
                // prev next margin
                val prevNext: Float = if(nextNextAnchorIndex == -1)
                {
                    // When there is no later anchor, the last index is used and maxAngle is the
                    // upper edge.
                    this.maxAngle
                } else
                {
                    val rangeFront: Float = if(dataList[nextAnchorIndex].anchor?.actionRangeFront!!.isNaN()) 0.0f else  dataList[nextAnchorIndex].anchor?.actionRangeFront!!
                    dataList[nextAnchorIndex].anchor?.angle!! - rangeFront
                }
                val realAngleBins: Float = (prevNext - prevPrev)
                val realAngleOffset: Float = (realAngleBins * anchorIndexOffset) / anchorIndexBins
                data.angle = prevPrev + realAngleOffset
            }
            anchorIndex--
        }

        // finish
        isDataPrepared = true
        // Reapplying the current selection moves the knob to its newly computed angle.
        this.data = this._data
    }


    /**
     * Data which is selected by user.
     */
    @AccessOnDependencyThread
    var data: Data<TValue>?
        get() = _data
        set(value)
        {
            val oldData = _data
            _data = value
            // Before preparation the selection is only stored, and prepareData applies it later.
            if (isDataPrepared)
            {
                // This flag stops setAngle from calling back into onAngleChanged and reporting the
                // change as a user action.
                isChangingDataBySelf = true
                value?.let {
                    this.angle = it.angle
                }
                isChangingDataBySelf = false
                this.onDataChanged(oldData, value, false)
            }
        }


    /**
     * End user data changed.
     */
    @AccessOnDependencyThread
    var dataChangedListener: ((prevData: Data<TValue>?, newData: Data<TValue>?, isAngleChanged: Boolean)->Unit)? = null


    /**
     * Value which is bound to [Data].
     */
    @AccessOnDependencyThread
    var value : TValue?
        get() = this._data?.value
        set(value)
        {
            // A value with no matching data clears the selection to null.
            this.data = this.findData(value)
        }


    // Throw exception if caller thread is not correct.
    @AccessOnDependencyThread
    protected fun verifyAccess()
    {
        // Only the main looper thread may touch this view's data.
        if (Thread.currentThread() != Looper.getMainLooper().thread)
            throw IllegalStateException("Cross-thread access")
    }
}
