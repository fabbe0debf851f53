package com.dordatro.desktop.core.update

/** A version read from Microsoft Store, with its release notes. */
data class StoreRelease(val version: AppVersion, val notes: String)
