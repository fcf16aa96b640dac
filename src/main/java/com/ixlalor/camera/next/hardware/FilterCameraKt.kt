@file:JvmName("FilterCameraKt")

package com.ixlalor.camera.next.hardware

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.ThreadSafe

/**
 * Current filter.
 */
@AccessOnDependencyThread
var FilterCamera.filter: FilterCamera.Filter get() = get(FilterCamera.PROP_FILTER)
    set(v) { set(FilterCamera.PROP_FILTER, v) }

/**
 * Find filter by given identifier.
 */
@ThreadSafe
fun FilterCamera.findFilter(id: String): FilterCamera.Filter? {
    // Returns the first supported filter whose ID matches exactly, or null when none does,
    // including when supportedFilters is empty.
    return supportedFilters.firstOrNull { it.id == id }
}

/**
 * Whether given filter is empty or not.
 */
@ThreadSafe
val FilterCamera.Filter.isEmpty get() = this == FilterCamera.Filter.EMPTY

/**
 * Whether filter is empty or not.
 */
@ThreadSafe
val FilterCamera.isEmptyFilter get() = filter.isEmpty

/**
 * Whether given filter is non-empty or not.
 */
@ThreadSafe
val FilterCamera.Filter.isNonEmpty get() = this != FilterCamera.Filter.EMPTY

/**
 * Whether filter is non-empty or not.
 */
@ThreadSafe
val FilterCamera.isNonEmptyFilter get() = filter.isNonEmpty

/**
 * Maximum strength of current filter.
 */
@ThreadSafe
val FilterCamera.maxStrength get() = get(FilterCamera.PROP_FILTER).maxStrength

/**
 * Current filter strength.
 */
@AccessOnDependencyThread
var FilterCamera.strength: Int get() = get(FilterCamera.PROP_STRENGTH)
    set(v) { set(FilterCamera.PROP_STRENGTH, v) }
