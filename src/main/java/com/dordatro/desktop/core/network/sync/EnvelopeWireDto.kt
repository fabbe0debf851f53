/*
 * Holds one sync envelope as a flat record of integer codes and string fields, with no logic of
 * its own.
 */
package com.dordatro.desktop.core.network.sync

import kotlinx.serialization.Serializable

/**
 * The kotlinx.serialization plugin generates a serializer for this class; no property has a
 * default value, so decoding fails if any field is absent.
 */
@Serializable
data class EnvelopeWireDto(
    val envelopeVersion: Int,
    val protocolVersion: Int,
    val syncSpaceId: String,
    val streamKind: Int,
    val streamId: String,
    val entityType: Int,
    val entityId: String,
    val operation: Int,
    val authorDeviceId: String,
    val localSeq: String,
    val hlcWallMillis: String,
    val hlcLogical: String,
    val hlcDeviceId: String,
    val keyEpoch: String,
    val resourceVersion: Int,
    val payloadCiphertext: String,
    val ciphertextSha256: String,
    val signature: String,
)
