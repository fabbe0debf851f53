package com.dordatro.desktop.core.domain.sync

/** Lifecycle of a blob, identified by a stable integer [code]. */
enum class BlobLifecycle(val code: Int) {
    RESERVED(1), UPLOADED_UNREFERENCED(2), REFERENCED(3), TOMBSTONED(4), DELETE_ELIGIBLE(5);

    companion object {
        /**
         * Codes must stay stable and unique; an unknown code yields null.
         */
        fun fromCode(code: Int): BlobLifecycle? = entries.firstOrNull { it.code == code }
    }
}
