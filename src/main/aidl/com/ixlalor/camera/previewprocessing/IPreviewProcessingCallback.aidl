// Callback from the preview processing service to its client.
package com.ixlalor.camera.previewprocessing;

interface IPreviewProcessingCallback {
}
