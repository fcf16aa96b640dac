package com.ixlalor.camera.pictureprocessing

import android.content.ComponentName
import android.content.Intent

/**
 * External API of picture processing service.
 */
class PictureProcessing private constructor() {

    companion object {

        /**
         * Package name of picture processing service.
         */
        const val SERVICE_PACKAGE_NAME = "com.ixlalor.camera"

        /**
         * Class name of picture processing service.
         */
        const val SERVICE_CLASS_NAME = "com.ixlalor.camera.pictureprocessing.PictureProcessingService"

        /**
         * Build Android intent for binding picture processing service.
         */
        fun buildServiceIntent() : Intent {
            val intent = Intent()
            intent.component = ComponentName(SERVICE_PACKAGE_NAME,
                    SERVICE_CLASS_NAME)
            return intent
        }
    }
}
