package com.ixlalor.camera

/**
 * Event data of settings upgrading
 */
class CameraSettingsUpgradeEventArgs(
        settings: CameraSettings,
        /**
         * Version of original settings.
         */
        val sourceVersion: Int,
        /**
         * Version of target settings.
         */
        val targetVersion: Int): CameraSettingsEventArgs(settings)
