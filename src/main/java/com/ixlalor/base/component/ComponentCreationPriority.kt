package com.ixlalor.base.component

/**
 * Priority to create a component, from the earliest to the latest.
 */
enum class ComponentCreationPriority {
    /**
     * Created while the owner is launching.
     */
    LAUNCH,
    /**
     * Created right after launching.
     */
    HIGH,
    /**
     * Created after the owner has been created.
     */
    NORMAL,
    /**
     * Created when the owner is idle.
     */
    LOW,
    /**
     * Created only when the component is searched.
     */
    ON_DEMAND,
}
