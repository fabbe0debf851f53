/*
 * Holds a registration challenge's identifier, nonce bytes and audience string.
 */
package com.dordatro.desktop.core.billing

class RegistrationChallenge(val challengeId: String, val nonce: ByteArray, val audience: String)
