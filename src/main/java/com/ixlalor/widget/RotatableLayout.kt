/*
 * Declares a view object whose layout rotation can be read and set, including to null.
 */
package com.ixlalor.widget

import android.view.View
import com.ixlalor.base.Rotation
import com.ixlalor.base.ViewObject

interface RotatableLayout<TView: View> : ViewObject<TView> {
	var layoutRotation: Rotation?
}
