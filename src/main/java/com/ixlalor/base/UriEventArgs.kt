package com.ixlalor.base

import android.net.Uri

/**
 * Event argument with URI property.
 * @param uri URI.
 */
class UriEventArgs(val uri: Uri?) : EventArgs()
