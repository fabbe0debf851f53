package com.dordatro.desktop.core.update

/** Whether, and how, this installation takes updates. */
enum class UpdateAvailability {
    /** Self-update: checks, downloads and installs. */
    ENABLED,

    /** Self-update is possible but `updates.enabled` is off. */
    DISABLED_BY_CONFIG,

    /** A store installs updates; the app only tells that a newer version is in the store. */
    STORE_NOTICE,

    /** No installation detected, or a build off the update feed or without a version stamp. */
    NOT_INSTALLED,

    /** A store owns updates and the app does not check at all. */
    STORE_MANAGED,
}
