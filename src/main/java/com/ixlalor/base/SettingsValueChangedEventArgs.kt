package com.ixlalor.base

/**
 * Event data of settings value change.
 * @param key Key of changed value.
 * @param value New value, null if it has been reset.
 */
class SettingsValueChangedEventArgs(val key: String, val value: Any?) : EventArgs()
