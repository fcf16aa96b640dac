package com.ixlalor.camera.previewprocessing

import android.content.ComponentName
import android.content.Intent

/**
 * External API of preview processing service.
 */
class PreviewProcessing private constructor() {

    companion object {

        /**
         * Version of external API.
         */
        const val VERSION_1 = 1

        /**
         * Unknown version.
         */
        const val VERSION_UNKNOWN = -1

        /**
         * Package name of preview processing service.
         */
        const val SERVICE_PACKAGE_NAME = "com.ixlalor.camera"

        /**
         * Class name of preview processing service.
         */
        const val SERVICE_CLASS_NAME = "com.ixlalor.camera.previewprocessing.PreviewProcessingService"

        /**
         * Build Android intent for binding preview processing service.
         */
        fun buildServiceIntent() : Intent {
            val intent = Intent()
            // An explicit component makes this an explicit intent, which Android requires for
            // binding a service.
            intent.component = ComponentName(SERVICE_PACKAGE_NAME,
                    SERVICE_CLASS_NAME)
            return intent
        }
    }
}
