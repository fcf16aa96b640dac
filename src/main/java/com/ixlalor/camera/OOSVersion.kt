package com.ixlalor.camera

import com.ixlalor.util.Feature

/**
 * Types of OOS version.
 */
enum class OOSVersion {
	/** Unknown OOS version. */
	UNKNOWN,
	/** OOS 10.5.X */
	OOS_10_5,
	/** OOS 11.0.X */
	OOS_11;

	companion object {

		/** [Feature] for OOS version. */
		internal val FEATURE_VERSION = Feature.create("OOSVersion")

		/** Get current OOS version. */
		val current: OOSVersion by lazy { try { valueOf(FEATURE_VERSION.getString() ?: "") } catch (ex: Throwable) { UNKNOWN } }
	}
}
