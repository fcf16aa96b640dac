package com.ixlalor.camera

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.ContextObject
import com.ixlalor.base.GlobalContext
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.component.ComponentOwner
import com.ixlalor.camera.ui.AnimationHint
import com.ixlalor.util.Feature

/**
 * Global One plus camera application.
 */
interface OnePlusCameraApp: ContextObject<GlobalContext>, ComponentOwner {

	/**
	 * Acquire an animation lock in order to notify current system or [OnePlusCameraApp]
	 * is working on some UI animation which will block user interaction while display.
	 * @param name Name of animation lock.
	 * @param hint Level of animation.
	 * @param timeoutMillis Timeout to acquire animation lock in milli-seconds.
	 * @param flags Flags to specify how current animation works.
	 * @return Handle of animation lock.
	 */
	@AccessOnDependencyThread
	fun acquireAnimationLock(name: String, hint: AnimationHint, timeoutMillis: Long = -1, flags: Int = 0): com.ixlalor.base.Handle


	/**
	 * Get timestamp of application creation.
	 */
	@ThreadSafe
	val creationTime: Long


	/**
	 * Check whether current build is development build or not.
	 */
	@ThreadSafe
	val isDebugBuild: Boolean


	/** Constants. */
	companion object {


		// Feature
		val FEATURE_PROFILE_LAUNCH_PERFORMANCE = Feature.create("Profiling.OnePlusCameraApp.LaunchPerformance")


		/**
		 *	[AnimationHint] which is being used by [OnePlusCameraApp].
		 *
		 * *	**Name:** AnimationHint
		 * *	**Type:** [AnimationHint]
		 * *	**Owner:** [OnePlusCameraApp]
		 * *	**Default:** [AnimationHint.NORMAL]
		 */
		val PROP_ANIMATION_HINT = PropertyKey("AnimationHint", AnimationHint::class.java, OnePlusCameraApp::class.java, AnimationHint.NORMAL)


		/**
		 * Whether camera permission is granted to application or not.
		 *
		 * *	**Name:** IsCameraPermissionGranted
		 * *	**Type:** [Boolean]
		 * *	**Owner:** [OnePlusCameraApp]
		 * *	**Default:** False
		 */
		val PROP_IS_CAMERA_PERMISSION_GRANTED = PropertyKey("IsCameraPermissionGranted", Boolean::class.javaObjectType, OnePlusCameraApp::class.java, false)


		/**
		 * Whether camera hydrogen specific permissions are granted to application or not.
		 *
		 * *	**Name:** IsHydrogenSpecificPermissionGranted
		 * *	**Type:** [Boolean]
		 * *	**Owner:** [OnePlusCameraApp]
		 * *	**Default:** False
		 */
		val PROP_IS_HYDROGEN_SPECIFIC_PERMISSION_GRANTED = PropertyKey("IsHydrogenSpecificPermissionGranted", Boolean::class.javaObjectType, OnePlusCameraApp::class.java, false)


		/**
		 * Whether camera basic function permissions are granted to application or not.
		 *
		 * *	**Name:** IsBasicFunctionPermissionGranted
		 * *	**Type:** [Boolean]
		 * *	**Owner:** [OnePlusCameraApp]
		 * *	**Default:** False
		 */
		val PROP_IS_BASIC_FUNCTION_PERMISSION_GRANTED = PropertyKey("IsBasicFunctionPermissionGranted", Boolean::class.javaObjectType, OnePlusCameraApp::class.java, false)
	}
}
