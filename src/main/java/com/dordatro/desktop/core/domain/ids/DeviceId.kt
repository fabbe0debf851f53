package com.dordatro.desktop.core.domain.ids

import java.util.UUID

@JvmInline
value class DeviceId(val value: String) : Comparable<DeviceId> {
    /** Orders by the id text, which for lowercase UUIDs is their byte order. */
    override fun compareTo(other: DeviceId): Int = value.compareTo(other.value)

    companion object {
        /**
         * Random version 4 UUID text; the constructor itself accepts any string unchecked.
         */
        fun random(): DeviceId = DeviceId(UUID.randomUUID().toString())
    }
}
