package com.ixlalor.camera.next.hardware

import com.ixlalor.util.CompoundComparator
import java.util.Comparator

/**
 * Camera comparators.
 */
class CameraComparators {
	/**
	 * DEFAULT sorts by more lenses first, then by role, then by ID, so two cameras only tie when
	 * all three are equal.
	 */
	companion object {

		/**
		 * Default camera information comparator.
		 */
		val DEFAULT: Comparator<Camera> by lazy { CompoundComparator<Camera>(
			LENS_COUNT_DESC,
			ROLE_ASC,
			ID_ASC)
		}

		/**
		 * Compare camera information by ID in ascent.
		 */
		val ID_ASC = Comparator<Camera> { camera1, camera2 -> camera1.id.compareTo(camera2.id)}

		/**
		 * Compare camera information by lens count in descent.
		 */
		val LENS_COUNT_DESC = Comparator<Camera> { camera1, camera2 ->
			var lensCount1 = 0
			// A camera with no lens count is ranked as if it had zero lenses.
			camera1.lensCount?.let { lensCount1 = it }
			var lensCount2 = 0
			camera2.lensCount?.let { lensCount2 = it }
			// Plain subtraction is enough for small counts; swapping the operands makes the order
			// descending.
			lensCount2 - lensCount1
		}

		/**
		 * Compare camera information by role in ascent.
		 */
		val ROLE_ASC = Comparator<Camera> { camera1, camera2 -> camera1.role.compareTo(camera2.role) }
	}
}
