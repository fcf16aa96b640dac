package com.ixlalor.camera.io

import com.ixlalor.camera.media.tryExtractBurstGroupId
import com.ixlalor.io.Path

/**
 * Get ID of burst photo group of temporary media in [FileManagerImpl] from its file path.
 * @param filePath File path of temporary media.
 * @return ID of burst photo group, or Null if the file is not a photo of burst.
 */
@Suppress("FunctionName")
internal fun TempMediaInfoBurstId(filePath: String?): String? =
        filePath?.let { Path.getFileName(it) }?.tryExtractBurstGroupId()
