/*
 * Callback that receives an acquired provider client, its URI and an argument.
 */
package com.ixlalor.database

import android.content.ContentProviderClient
import android.net.Uri

interface ContentProviderAccessCallback {
    fun onAccess(client: ContentProviderClient, contentUri: Uri, arg: Any?)
}
