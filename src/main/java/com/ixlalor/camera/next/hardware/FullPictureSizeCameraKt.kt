/*
 * A read-write zoom property on FullPictureSizeCamera, stored under PROP_ZOOM through get and set.
 */
package com.ixlalor.camera.next.hardware

import com.ixlalor.base.AccessOnDependencyThread

@AccessOnDependencyThread
var FullPictureSizeCamera.zoom: Float
    get() = get(FullPictureSizeCamera.PROP_ZOOM)
    set(value) { set(FullPictureSizeCamera.PROP_ZOOM, value) }
