package com.ixlalor.camera.autotest

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.camera.next.hardware.OperationResult

/**
 * To handle actions for automation test service.
 */
internal interface ActionHandler : AutoTestServiceHandler
{
    /**
     * Called to perform action.
     * @param action Action name.
     * @param flags Flags.
     * @return Operation result.
     */
    @AccessOnDependencyThread
    fun perform(action: String, flags: Int): OperationResult = OperationResult.NONE
}
