// Interface of the automation service (autotest/AutoTestService): reads and sets named states of
// the camera screen, performs actions and starts or stops the camera activity.
package com.ixlalor.camera;

interface IAutoTestService {
	boolean getBooleanState(String key, boolean defaultValue);
	float getFloatState(String key, float defaultValue);
	int getIntState(String key, int defaultValue);
	long getLongState(String key, long defaultValue);
	String getStringState(String key, String defaultValue);
	boolean isActivityAttached();
	int getKeyOperationState(String key);
	boolean startAutoFocus(float x, float y);
	boolean performAction(String action, int flags);
	boolean setBooleanState(String key, boolean value);
	boolean setFloatState(String key, float value);
	boolean setIntState(String key, int value);
	boolean setLongState(String key, long value);
	boolean setStringState(String key, String value);
	boolean start(String mode, int flags);
	boolean startCameraActivity(String mode, int flags);
	void stop();
}
