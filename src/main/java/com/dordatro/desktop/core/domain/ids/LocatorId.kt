package com.dordatro.desktop.core.domain.ids

import com.dordatro.desktop.core.domain.knowledge.LocatorType
import java.util.UUID

/**
 * A Locator identity is content-addressed over (processing unit + locator type + normalized locator
 * value), so the same inputs always yield the same id.
 */
@JvmInline
value class LocatorId(val value: String) {
    companion object {
        /**
         * Changing the slash separator, field order or a LocatorType name changes every derived
         * id, breaking matches with stored ids.
         */
        fun deterministic(unitId: String, type: LocatorType, normalizedValue: String): LocatorId =
            LocatorId(DeterministicUuid.v5(NAMESPACE, "$unitId/${type.name}/$normalizedValue").toString())

        /**
         * Must stay fixed: another namespace yields different ids for identical inputs.
         */
        private val NAMESPACE: UUID = UUID.fromString("9d2c6a10-7d1e-5b62-8a44-0c3e5f7a2b22")
    }
}
