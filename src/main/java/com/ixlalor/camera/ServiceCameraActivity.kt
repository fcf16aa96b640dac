package com.ixlalor.camera

/**
 * Activity represents Camera special for Service Mode.
 */
class ServiceCameraActivity : CameraActivity(){

}
