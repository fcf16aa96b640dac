package com.ixlalor.camera.ui

// Animation hints.
enum class AnimationHint {

    // Normal animation.
    NORMAL,

    // Normal animation with less resource usage.
    LIGHT_WEIGHT,

    // Heavy-weight animation.
    HEAVY,
}
