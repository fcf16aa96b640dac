@file:JvmName("HintKt")

package com.ixlalor.camera.ui.hint

import com.ixlalor.base.ThreadSafe

/**
 * Get [Hint.State] of [Hint].
 */
@ThreadSafe
val Hint.state : Hint.State get() = this.get(Hint.PROP_STATE)
