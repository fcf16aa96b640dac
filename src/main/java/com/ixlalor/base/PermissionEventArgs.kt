package com.ixlalor.base

/**
 * Event data of permission state change.
 * @param permission Permission name.
 */
class PermissionEventArgs(val permission: String) : EventArgs()
