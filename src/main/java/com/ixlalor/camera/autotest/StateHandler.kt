package com.ixlalor.camera.autotest

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Ref
import com.ixlalor.camera.next.hardware.OperationResult

/**
 * Interface for handling various state getting/setting request.
 */
interface StateHandler : AutoTestServiceHandler {

    /**
     * Called to get key operation state.
     * @param key Key name.
     * @param result Key operation state.
     * @return [OperationResult] Operation result for getting key operation state.
     */
    @AccessOnDependencyThread
    fun getKeyOperationState(key: String, result: Ref<Int>): OperationResult = OperationResult.NONE

    /**
     * Called to get value from state source.
     * @param key Key name.
     * @param defaultValue Default value.
     * @param result Required result.
     * @return [OperationResult] Operation result for getting state.
     */
    @AccessOnDependencyThread
    fun getState(key: String, defaultValue: Float, result: Ref<Float>): OperationResult = OperationResult.NONE

    /**
     * Called to get value from state source.
     * @param key Key name.
     * @param defaultValue Default value.
     * @param result Required result.
     * @return [OperationResult] Operation result for getting state.
     */
    @AccessOnDependencyThread
    fun getState(key: String, defaultValue: Int, result: Ref<Int>): OperationResult = OperationResult.NONE

    /**
     * Called to get value from state source.
     * @param key Key name.
     * @param defaultValue Default value.
     * @param result Required result.
     * @return [OperationResult] Operation result for getting state.
     */
    @AccessOnDependencyThread
    fun getState(key: String, defaultValue: Long, result: Ref<Long>): OperationResult = OperationResult.NONE

    /**
     * Called to get value from state source.
     * @param key Key name.
     * @param defaultValue Default value.
     * @param result Required result.
     * @return [OperationResult] Operation result for getting state.
     */
    @AccessOnDependencyThread
    fun getState(key: String, defaultValue: String?, result: Ref<String>): OperationResult = OperationResult.NONE

    /**
     * Called to get value from state source.
     * @param key Key name.
     * @param defaultValue Default value.
     * @param result Required result.
     * @return [OperationResult] Operation result for getting state.
     */
    @AccessOnDependencyThread
    fun getState(key: String, defaultValue: Boolean, result: Ref<Boolean>): OperationResult = OperationResult.NONE

    /**
     * Called to set state to state source.
     * @param key Key name.
     * @param value Value.
     * @return [OperationResult] Operation result for setting state.
     */
    @AccessOnDependencyThread
    fun setState(key: String, value: Float): OperationResult = OperationResult.NONE

    /**
     * Called to set state to state source.
     * @param key Key name.
     * @param value Value.
     * @return [OperationResult] Operation result for setting state.
     */
    @AccessOnDependencyThread
    fun setState(key: String, value: Int): OperationResult = OperationResult.NONE

    /**
     * Called to set state to state source.
     * @param key Key name.
     * @param value Value.
     * @return [OperationResult] Operation result for setting state.
     */
    @AccessOnDependencyThread
    fun setState(key: String, value: Long): OperationResult = OperationResult.NONE

    /**
     * Called to set state to state source.
     * @param key Key name.
     * @param value Value.
     * @return [OperationResult] Operation result for setting state.
     */
    @AccessOnDependencyThread
    fun setState(key: String, value: String?): OperationResult = OperationResult.NONE

    /**
     * Called to set state to state source.
     * @param key Key name.
     * @param value Value.
     * @return [OperationResult] Operation result for setting state.
     */
    @AccessOnDependencyThread
    fun setState(key: String, value: Boolean): OperationResult = OperationResult.NONE
}
