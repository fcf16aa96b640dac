package com.ixlalor.base

import android.content.Intent

/**
 * Event data with an [Intent].
 * @param intent Intent.
 */
class IntentEventArgs(val intent: Intent) : EventArgs()
