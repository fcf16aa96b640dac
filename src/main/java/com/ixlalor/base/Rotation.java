package com.ixlalor.base;

import android.content.pm.ActivityInfo;
import android.view.Surface;

/**
 * Rotation of device or window, with its device orientation in degrees (as reported by an orientation listener).
 */
public enum Rotation {
	/**
	 * Portrait, device orientation 0 degrees.
	 */
	PORTRAIT(0),
	/**
	 * Landscape rotated counter-clockwise (top of device at left), device orientation 270 degrees.
	 */
	LANDSCAPE(270),
	/**
	 * Portrait upside down, device orientation 180 degrees.
	 */
	INVERSE_PORTRAIT(180),
	/**
	 * Landscape rotated clockwise (top of device at right), device orientation 90 degrees.
	 */
	INVERSE_LANDSCAPE(90);


	// Private fields.
	private final int m_DeviceOrientation;


	// Constructor.
	Rotation(int deviceOrientation) {
		m_DeviceOrientation = deviceOrientation;
	}


	/**
	 * Get rotation closest to given device orientation.
	 * @param orientation Device orientation in degrees.
	 * @return Rotation.
	 */
	public static Rotation fromDeviceOrientation(int orientation) {
		// Java's % keeps the sign of the dividend: -90 % 360 is -90, and adding 360 gives 270,
		// which is LANDSCAPE.
		orientation %= 360;
		if (orientation < 0)
			orientation += 360;
		// Each rotation covers a 90-degree band centred on its orientation, and 315 to 359 wraps
		// to PORTRAIT. For example, 44 gives PORTRAIT and 45 gives INVERSE_LANDSCAPE.
		if (orientation < 45 || orientation >= 315)
			return PORTRAIT;
		if (orientation < 135)
			return INVERSE_LANDSCAPE;
		if (orientation < 225)
			return INVERSE_PORTRAIT;
		return LANDSCAPE;
	}


	/**
	 * Get rotation of given requested screen orientation.
	 * @param screenOrientation Screen orientation, one of ActivityInfo.SCREEN_ORIENTATION_XXX.
	 * @return Rotation, {@link #getDefault()} for orientations without fixed rotation.
	 */
	public static Rotation fromScreenOrientation(int screenOrientation) {
		switch (screenOrientation) {
			case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
				return LANDSCAPE;
			case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
				return INVERSE_LANDSCAPE;
			case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
				return INVERSE_PORTRAIT;
			case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
			// Unspecified, sensor and other orientations without a fixed rotation also fall
			// through to PORTRAIT.
			default:
				return getDefault();
		}
	}


	/**
	 * Get rotation of given display rotation.
	 * @param surfaceRotation Display rotation, one of Surface.ROTATION_XXX.
	 * @return Rotation.
	 */
	public static Rotation fromSurfaceRotation(int surfaceRotation) {
		switch (surfaceRotation) {
			// ROTATION_90 maps to LANDSCAPE, whose device orientation is 270. Display rotation and
			// device orientation therefore run in opposite directions here.
			case Surface.ROTATION_90:
				return LANDSCAPE;
			case Surface.ROTATION_180:
				return INVERSE_PORTRAIT;
			case Surface.ROTATION_270:
				return INVERSE_LANDSCAPE;
			case Surface.ROTATION_0:
			default:
				return PORTRAIT;
		}
	}


	/**
	 * Get default rotation.
	 * @return {@link #PORTRAIT}.
	 */
	public static Rotation getDefault() {
		return PORTRAIT;
	}


	/**
	 * Get device orientation of this rotation.
	 * @return Device orientation in degrees.
	 */
	public final int getDeviceOrientation() {
		return m_DeviceOrientation;
	}


	/**
	 * Check whether this rotation is landscape or not.
	 * @return True for {@link #LANDSCAPE} and {@link #INVERSE_LANDSCAPE}.
	 */
	public final boolean isLandscape() {
		return (this == LANDSCAPE || this == INVERSE_LANDSCAPE);
	}


	/**
	 * Check whether this rotation is portrait or not.
	 * @return True for {@link #PORTRAIT} and {@link #INVERSE_PORTRAIT}.
	 */
	public final boolean isPortrait() {
		return (this == PORTRAIT || this == INVERSE_PORTRAIT);
	}
}
