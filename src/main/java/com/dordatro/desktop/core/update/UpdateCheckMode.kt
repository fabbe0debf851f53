package com.dordatro.desktop.core.update

/** What a check selects from a verified manifest. */
enum class UpdateCheckMode {
    /** The release artifact for the running platform. */
    ARTIFACT,

    /** Only the store's version, as a notice. */
    STORE_NOTICE,
}
