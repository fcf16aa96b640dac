package com.ixlalor.camera.location

import android.location.Location

import com.ixlalor.base.ThreadSafe

/** Location data (Location). */
@ThreadSafe
val LocationManager.location: Location?
	get() = this[LocationManager.PROP_LOCATION]


/** Whether [LocationManager] is enabled or not (Boolean). */
@ThreadSafe
val LocationManager.isEnabled: Boolean
	get() = this[LocationManager.PROP_IS_ENABLED]


/** Whether location permission is granted by user or not (Boolean). */
@ThreadSafe
val LocationManager.isLocationPermissionGranted: Boolean
	get() = this[LocationManager.PROP_IS_LOCATION_PERMISSION_GRANTED]


/** Whether system location settings are on or off (Boolean). */
@ThreadSafe
val LocationManager.isSystemLocationSettingsOn: Boolean
	get() = this[LocationManager.PROP_IS_SYSTEM_LOCATION_SETTINGS_ON]
