package com.dordatro.desktop.core.domain.ids

import java.util.UUID

@JvmInline
value class DeviceId(val value: String) {

    companion object {
        /**
         * Random version 4 UUID text; the constructor itself accepts any string unchecked.
         */
        fun random(): DeviceId = DeviceId(UUID.randomUUID().toString())
    }
}
