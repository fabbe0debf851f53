package com.dordatro.desktop.core.crypto

/**
 * Holds the three wrap fields that the screened commit hashes for each device.
 */
internal class Wrap(val deviceId: String, val version: Int, val bytes: ByteArray)
