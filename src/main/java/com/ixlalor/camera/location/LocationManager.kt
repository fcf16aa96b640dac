package com.ixlalor.camera.location

import android.location.Location

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.component.Component
import com.ixlalor.util.Feature

/**
 * Manager to provide location related information.
 */
interface LocationManager : Component
{
	// Every property defaults to false or null until the manager publishes a value.
	companion object
	{
		// Constants
		/** Whether location manager must be enabled by default or not (Boolean). */
		val FEATURE_ENABLE_BY_DEFAULT: Feature = Feature.create("LocationManager.EnableByDefault")
		/** Whether [LocationManager] is enabled or not (Boolean). */
		val PROP_IS_ENABLED: PropertyKey<Boolean> = PropertyKey("IsEnabled", Boolean::class.javaObjectType, LocationManager::class.java, false)
		/** Whether location permission is granted by user or not (Boolean). */
		val PROP_IS_LOCATION_PERMISSION_GRANTED: PropertyKey<Boolean> = PropertyKey("IsLocationPermissionGranted", Boolean::class.javaObjectType, LocationManager::class.java, false)
		/** Whether system location settings are on or off (Boolean). */
		val PROP_IS_SYSTEM_LOCATION_SETTINGS_ON: PropertyKey<Boolean> = PropertyKey("IsSystemLocationSettingsOn", Boolean::class.javaObjectType, LocationManager::class.java, false)
		/** Location data (Location). */
		val PROP_LOCATION: PropertyKey<Location> = PropertyKey("Location", Location::class.java, LocationManager::class.java, 1, null)
	}
	
	/**
	 * Whether saving location is on or not.
	 */
	@AccessOnDependencyThread
	var isSavingLocationOn: Boolean?
}
