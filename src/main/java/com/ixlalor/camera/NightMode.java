package com.ixlalor.camera;

/**
 * Night mode setting for a camera.
 */
public enum NightMode
{
    /**
     * Night mode off.
     */
    OFF,
    /**
     * Night mode auto, let Camera decide when the night mode should be on.
     */
    AUTO,
    /**
     * Night mode on.
     */
    ON,
    /**
     * Night mode on when device is handheld.
     */
    ON_HANDHELD,
}
