package com.dordatro.desktop.core.crypto

/** This device's key is missing. */
class MissingDeviceKeyException(message: String) : Exception(message)
