package com.dordatro.desktop.core.domain.ids

import com.dordatro.desktop.core.domain.knowledge.UnitType
import java.util.UUID

@JvmInline
value class UnitId(val value: String) {
    companion object {
        /**
         * Changing this namespace changes every deterministic UnitId, so stored IDs would stop
         * matching.
         */
        private val NAMESPACE: UUID = UUID.fromString("5b1f7f34-4a3e-5f3a-9c58-2f4f6e0b1a11")

        /**
         * Deterministic UnitId.
         *
         * Seed: "{versionId}/{unitType}/{sequence}" → UUID v5.
         * The same inputs always yield the same ID.
         */
        fun deterministic(versionId: DocumentVersionId, type: UnitType, sequence: Int): UnitId {
            // Uses the enum name, so renaming a UnitType constant also changes derived IDs.
            val seed = "${versionId.value}/${type.name}/$sequence"
            return UnitId(DeterministicUuid.v5(NAMESPACE, seed).toString())
        }
    }
}
