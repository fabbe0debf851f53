package com.dordatro.desktop.core.security

/** removes every local app secret outside ordinary reads and writes. */
interface SecretStoreWiper {
    /** @return entries removed. */
    fun deleteAll(): Int
}
