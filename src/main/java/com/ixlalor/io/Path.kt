package com.ixlalor.io

import java.io.File

/**
 * Utility methods for file paths.
 */
object Path {

    /**
     * Combine path parts with [File.separatorChar], without doubling separators.
     * @param paths Parts of path.
     * @return Combined path.
     */
    @JvmStatic
    fun combine(vararg paths: String?): String {
        // Null and empty parts are skipped, so they never add a separator.
        val sb = StringBuilder()
        for (path in paths) {
            if (path.isNullOrEmpty())
                continue
            if (sb.isEmpty()) {
                sb.append(path)
                continue
            }
            val endsWithSeparator = (sb[sb.length - 1] == File.separatorChar)
            val startsWithSeparator = (path[0] == File.separatorChar)
            when {
                // Both sides have a separator, so one is dropped: "a/" and "/b" give "a/b". Only
                // one character is removed, so "a//" and "/b" still give "a//b".
                endsWithSeparator && startsWithSeparator -> sb.append(path, 1, path.length)
                endsWithSeparator || startsWithSeparator -> sb.append(path)
                else -> sb.append(File.separatorChar).append(path)
            }
        }
        return sb.toString()
    }


    /**
     * Get file name (with extension) of path.
     * @param path Path.
     * @return File name.
     */
    @JvmStatic
    fun getFileName(path: String): String =
        path.substring(path.lastIndexOf(File.separatorChar) + 1)


    /**
     * Get file name without extension of path.
     * @param path Path.
     * @return File name without extension.
     */
    @JvmStatic
    fun getFileNameWithoutExtension(path: String): String {
        val fileName = getFileName(path)
        val dotIndex = fileName.lastIndexOf('.')
        // Requiring the dot after index 0 keeps a leading dot: ".profile" stays ".profile".
        return if (dotIndex > 0) fileName.substring(0, dotIndex) else fileName
    }
}
