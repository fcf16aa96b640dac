/*
 * Writes a postview frame as raw NV21 bytes to a file under the public DCIM Camera folder, named
 * from the postview's width, height and timestamp, and then releases the shared image.
 */
package com.ixlalor.camera.next.hardware.camera2

import android.os.Environment

import com.ixlalor.base.Log
import com.ixlalor.camera.next.media.Image
import com.ixlalor.camera.next.media.tryConvertToNV21
import com.ixlalor.util.toByteArray

import java.io.FileOutputStream

class SavePostviewFrameTask(
    private val sharedPostview: Image,
    private val camera2Core: Camera2CoreImpl,
    private val postview: Image
) : () -> Unit {
    override fun invoke() {
        Log.w(camera2Core.TAG, "onPostviewCaptured() - Dump postview frame : " + sharedPostview.timestamp)
        val outputFile = "${Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).absolutePath}/Camera/yuv_timestamp_${postview.width}_${postview.height}_${postview.timestamp}"
        // If conversion to NV21 returns null, the file is still created but left empty. The
        // converted copy is released even when the write throws.
        FileOutputStream(outputFile).use { fout ->
            sharedPostview.tryConvertToNV21()?.let { nv21Data ->
                try {
                    fout.write(nv21Data.planes[0].buffer.toByteArray())
                } finally {
                    nv21Data.release()
                }
            }
        }
        // Released last, after the NV21 copy made from it has been written and released.
        sharedPostview.release()
    }
}
