package com.ixlalor.base

import android.content.Context
import android.content.pm.PackageManager

/**
 * Check whether permission has been granted or not.
 */
fun Context.isPermissionGranted(permission: String): Boolean
        = (this.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED)
