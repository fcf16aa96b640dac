package com.ixlalor.camera.ui

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.EventArgs
import com.ixlalor.base.EventKey
import com.ixlalor.base.Handle
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.component.Component
import com.ixlalor.util.Feature

/**
 * Interface to control touch-3A operation in preview screen.
 */
interface Touch3AControl : Component {


    /**
     * Lock, separation and trigger flags all start false while IsEnabled starts true, so touch 3A
     * is usable until disabled.
     */
    companion object {


        // Properties.
        /**
         * Property for 3A locked.
         */
        val PROP_IS_3A_LOCKED: PropertyKey<Boolean> = PropertyKey("Is3ALocked", Boolean::class.javaObjectType, Touch3AControl::class.java, false)

        /**
         * Property for 3A separated.
         */
        val PROP_IS_3A_SEPARATED: PropertyKey<Boolean> = PropertyKey("Is3ASeparated", Boolean::class.javaObjectType, Touch3AControl::class.java, false)

        /**
         * Property for whether touch 3A is enabled or not.
         */
        val PROP_IS_ENABLED: PropertyKey<Boolean> = PropertyKey("IsEnabled", Boolean::class.javaObjectType, Touch3AControl::class.java, true)

        /**
         * Property for whether separated set 3A is enabled or not.
         */
        val PROP_IS_SEPARATED_3A_ENABLED: PropertyKey<Boolean> = PropertyKey("IsSeparated3AEnabled", Boolean::class.javaObjectType, Touch3AControl::class.java, false)

        /**
         * Property for user control is triggered.
         */
        val PROP_IS_TOUCH_3A_TRIGGERED: PropertyKey<Boolean> = PropertyKey("IsTouch3ATriggered", Boolean::class.javaObjectType, Touch3AControl::class.java, false)


        // Events
        /**
         * Event for notifying 3A touch is triggered by user.
         */
        val EVENT_TRIGGERING_TOUCH_3A: EventKey<EventArgs> = EventKey("TriggeringTouch3A", EventArgs::class.java, Touch3AControl::class.java)

        /**
         * Feature key for dumping touch 3A regions of interest; code reading it must check the
         * feature before dumping.
         */
        val FEATURE_DUMP_TOUCH_3A_ROI = Feature.create("Dump.Touch3AControl.Touch3aROI")
    }


    // Methods.
    /**
     * Disable touch control if needed.
     * @param flags Additional control flags.
     * @return Handle for disabling, call [Handle.close] to re-enable touch control.
     */
    @AccessOnDependencyThread
    fun disable(flags: Int = 0): Handle

    /**
     * Disable 3a lock mode.
     * @param flags Additional control flags.
     * @return Handle for disabling, call [Handle.close] to re-enable 3a lock mode.
     */
    @AccessOnDependencyThread
    fun disable3ALock(flags: Int = 0): Handle

    /**
     * Disable custom exposure compensation.
     * @param flags Additional control flags.
     * @return Handle for disabling, call [Handle.close] to re-enable custom exposure compensation.
     */
    @AccessOnDependencyThread
    fun disableCustomExposureCompensation(flags: Int = 0): Handle

    /**
     * Enable separated set 3A mode.
     * @param flags Additional control flags.
     * @return Handle for disabling, call [Handle.close] to disable separated set 3A.
     */
    @AccessOnDependencyThread
    fun enableSeparated3A(flags: Int = 0): Handle
}
