package com.ixlalor.quicksnapshotlib

/**
 * Lifecycle of a native engine wrapper; UNAVAILABLE is terminal in the shown wrapper code.
 */
enum class EngineState {
    ACTIVE,     // Engine has been initialized and can be used normally.
    INACTIVE,   // Need to be initialized.
    UNAVAILABLE // JNI call failed or library missing.
}
