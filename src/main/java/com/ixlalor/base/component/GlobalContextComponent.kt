package com.ixlalor.base.component

import com.ixlalor.base.GlobalContext

/**
 * Basic implementation of Component attached into GlobalContext domain.
 */
abstract class GlobalContextComponent
    /**
     * Initialize new GlobalContextComponent instance.
     *
     * @param name Name of component, used for logging purpose.
     * @param owner Global context.
     */
    (name: String, owner: GlobalContext)
    : BasicComponent(name, owner, false) {


    // Public properties.

    /** Global context. */
    val globalContext = owner
}
