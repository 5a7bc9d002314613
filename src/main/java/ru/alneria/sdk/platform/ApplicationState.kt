package ru.alneria.sdk.platform

/**
 * Application states.
 */
enum class ApplicationState(val value: Int) {

    /**
     * Application is suspended.
     */
    SUSPENDED(0),

    /**
     * Application UI is hidden.
     */
    HIDDEN(1),

    /**
     * Application is inactive.
     */
    INACTIVE(2),

    /**
     * Application UI is active and foreground.
     */
    ACTIVE(3);

    /**
     * Empty, but lets extensions be declared on ApplicationState.Companion.
     */
    companion object
}
