package com.ixlalor.location

import android.location.Location
import com.ixlalor.base.isCloseTo

/**
 * Clone [Location] object or create a [Location] with same coordinates. Return null if original [Location] is null.
 */
fun Location?.cloneOrNull() = if (this != null) Location(this) else null


/**
 * Check whether two [Location] objects have same coordinates and time.
 */
fun Location?.sameCoordinatesAndTimeAs(location: Location?) =
        when {
            // Identical references, including both being null, are equal without comparing any
            // fields.
            this === location -> true
            this == null || location == null -> false
            time != location.time -> false
            // Coordinates are compared within a 1E-10 tolerance, so tiny floating-point
            // differences still count as the same location.
            !latitude.isCloseTo(location.latitude, 1E-10) -> false
            !longitude.isCloseTo(location.longitude, 1E-10) -> false
            !altitude.isCloseTo(location.altitude, 1E-10) -> false
            else -> true
        }
