package com.dordatro.desktop.core.security

/** a small key-value store for secrets the os keeps safe. */
interface SecretStore {

    /** the saved value for [key], or null when nothing is stored. */
    fun get(key: String): String?

    /** saves [value] under [key], replacing any previous value. */
    fun put(key: String, value: String)

    /** forgets [key]; missing keys are ignored. */
    fun delete(key: String)
}
