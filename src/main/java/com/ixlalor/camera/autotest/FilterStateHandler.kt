/*
 * Connects auto-test state keys to filter handling: whether the filter camera is enabled, the list
 * of filter tags, and the selected filter. The enabled flag comes from the FilterCamera returned
 * by findTargetCamera, while the tag keys use the FilterPanel that onCaptureUILayoutReady obtains
 * from the activity and stores in filterPanel. Until that panel has been delivered, the tag keys
 * return FAILED. Tags are exchanged as their toString() text, so a name read from
 * "AvailableFilterTypes" can be written back through "FilterType" to select that item.
 */
package com.ixlalor.camera.autotest

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Ref
import com.ixlalor.base.component.findComponent
import com.ixlalor.camera.next.hardware.AccessOnCameraDeviceThread
import com.ixlalor.camera.next.hardware.FilterCamera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.camera.ui.FilterPanel
import com.ixlalor.camera.ui.selectedItem
import com.ixlalor.threading.DispatcherPriority

/**
 * Handler which used to process some camera service requests.
 *
 * @param autoTestService Associated [AutoTestService]. Should not be null.
 * @constructor Create AutoTestService handler which used to process some camera service requests
 * that related to Filter.
 */
internal class FilterStateHandler(autoTestService: AutoTestService) : AbstractAutoTestServiceHandler(autoTestService), StateHandler {

    /** Current filter panel */
    private var filterPanel : FilterPanel? = null

    @AccessOnDependencyThread
    override fun getState(key: String, defaultValue: Boolean, result: Ref<Boolean>): OperationResult {
        when (key) {
            "IsFilterEnabled" -> {
                // The result is FAILED, not NONE, when no FilterCamera is found.
                return findTargetCamera(FilterCamera::class.java)?.run {
                    result.set(isEnabled)
                    OperationResult.SUCCEEDED
                } ?: OperationResult.FAILED
            }
            else -> return OperationResult.NONE
        }
    }

    @AccessOnDependencyThread
    override fun getKeyOperationState(key: String, result: Ref<Int>): OperationResult {
        return super.getKeyOperationState(key, result)
    }

    @AccessOnDependencyThread
    override fun getState(key: String, defaultValue: Long, result: Ref<Long>): OperationResult {
        return super.getState(key, defaultValue, result)
    }

    @AccessOnDependencyThread
    override fun getState(key: String, defaultValue: Int, result: Ref<Int>): OperationResult {
        return super.getState(key, defaultValue, result)
    }

    @AccessOnDependencyThread
    override fun getState(key: String, defaultValue: Float, result: Ref<Float>): OperationResult {
        return super.getState(key, defaultValue, result)
    }

    @AccessOnDependencyThread
    override fun getState(key: String, defaultValue: String?, result: Ref<String>): OperationResult {
        when (key) {
            "AvailableFilterTypes" -> {
                return filterPanel?.run {
                    val builder = StringBuilder()
                    // Tags are joined in filterItems order with ';' between them, so tags A, B and
                    // C become "A;B;C", and an empty list gives an empty string.
                    for (item in filterItems) {
                        if (builder.isNotEmpty()) {
                            builder.append(';')
                        }
                        builder.append(item.tag.toString())
                    }
                    result.set(builder.toString())
                    OperationResult.SUCCEEDED
                } ?: OperationResult.FAILED
            }
            "FilterType" -> {
                return filterPanel?.run {
                    // With no selection, the ?. call yields null and toString turns it into the
                    // text "null", which is stored with SUCCEEDED.
                    result.set(selectedItem?.tag.toString())
                    OperationResult.SUCCEEDED
                } ?: OperationResult.FAILED
            }
        }
        return OperationResult.NONE
    }

    @AccessOnDependencyThread
    override fun setState(key: String, value: Boolean): OperationResult {
        return super.setState(key, value)
    }

    @AccessOnDependencyThread
    override fun setState(key: String, value: String?): OperationResult {
        when (key) {
            "FilterType" -> {
                return filterPanel?.run {
                    // The first item whose tag text equals value becomes the selection and the
                    // loop stops. If none matches, the selection stays as it was and SUCCEEDED is
                    // returned all the same.
                    for (item in filterItems) {
                        if (item.tag.toString() == value) {
                            selectedItem = item
                            break
                        }
                    }
                    OperationResult.SUCCEEDED
                } ?: OperationResult.FAILED
            }
        }
        return OperationResult.NONE
    }

    @AccessOnDependencyThread
    override fun setState(key: String, value: Int): OperationResult {
        return super.setState(key, value)
    }

    @AccessOnDependencyThread
    override fun setState(key: String, value: Float): OperationResult {
        return super.setState(key, value)
    }

    @AccessOnDependencyThread
    override fun setState(key: String, value: Long): OperationResult {
        return super.setState(key, value)
    }

    @AccessOnCameraDeviceThread
    override fun onCaptureUILayoutReady() {
        autoTestService.cameraActivity?.run {
            // The panel arrives through the callback, requested with DispatcherPriority.DEFAULT,
            // rather than as a return value, so filterPanel stays null and the tag keys fail until
            // the callback has run. Nothing in this class clears the field afterwards.
            findComponent(DispatcherPriority.DEFAULT, FilterPanel::class.java) {
                this@FilterStateHandler.filterPanel = it
            }
        }
    }
}
