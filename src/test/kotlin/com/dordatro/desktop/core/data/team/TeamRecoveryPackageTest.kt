/*
 * Exercises the offline recovery package for a Team: export, verify, then import on a second
 * device. Each Device holds one in-memory secret map. Its recovery key store and its identity
 * store both read that map, and its manager exports, verifies and imports packages through them.
 * Export reports that there is no material until a generated key has been stored; after that it
 * yields package bytes and a recovery code. A second Device installs the key only once disclosure
 * is acknowledged, and a wrong code or another organization is refused. Every Device starts empty,
 * so a key stored on one never shows up on another.
 */
package com.dordatro.desktop.core.data.team

import com.dordatro.desktop.core.crypto.DeviceIdentity
import com.dordatro.desktop.core.crypto.DeviceIdentityRecords
import com.dordatro.desktop.core.crypto.DeviceIdentityStore
import com.dordatro.desktop.core.crypto.OrgRecoveryKeyStore
import com.dordatro.desktop.core.crypto.OrgRecoveryPackageCodec
import com.dordatro.desktop.core.crypto.OrgRecoveryRestoreOutcome
import com.dordatro.desktop.core.domain.ids.OrganizationId
import com.dordatro.desktop.core.domain.ids.SyncSpaceId
import com.dordatro.desktop.core.security.SecretStore
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

/** The Team recovery package: export, verify and import on another device, through the recovery manager. */
class TeamRecoveryPackageTest {
    private val organization = OrganizationId("6f1c2d3e-4b5a-4c6d-8e7f-0a1b2c3d4e5f")
    private val syncSpace = SyncSpaceId("1a2b3c4d-5e6f-4a7b-8c9d-0e1f2a3b4c5d")

    /**
     * A HashMap-backed store: get returns null for a missing key, put overwrites, and deleting an
     * absent key does nothing. Its contents live only as long as the Device that owns it.
     */
    private class Secrets : SecretStore {
        val values = HashMap<String, String>()
        override fun get(key: String): String? = values[key]
        override fun put(key: String, value: String) { values[key] = value }
        override fun delete(key: String) { values.remove(key) }
    }

    /**
     * Identity records that never hold an identity: load always returns null, and save and clear
     * discard what they get.
     */
    private class NoIdentity : DeviceIdentityRecords {
        override fun load(): DeviceIdentity? = null
        override fun save(identity: DeviceIdentity) = Unit
        override fun clear() = Unit
    }

    /** One device: its secret store, its recovery key store and the manager as the Team components build it. */
    private class Device {
        val secrets = Secrets()
        val keys = OrgRecoveryKeyStore(secrets)
        /**
         * The key store and the identity store share one Secrets instance, so a key the manager
         * installs is what keys.exists reports.
         */
        val manager = TeamRecoveryAuthorityManager(OrgRecoveryPackageCodec(), keys, DeviceIdentityStore(secrets, NoIdentity()))
    }

    @Test
    fun `an exported package verifies and installs the recovery key on another device`() {
        val authority = Device()
        // Before any key is stored, export reports NoMaterialOnThisDevice and does not create one.
        assertEquals(RecoveryExportOutcome.NoMaterialOnThisDevice, authority.manager.exportOfflinePackage(organization, syncSpace, 1_000L))
        // generate passes the new private key to the callback, which stores it under the
        // organization; the package it returns is discarded, and the export below builds a fresh
        // one from the stored key.
        OrgRecoveryPackageCodec().generate(organization, syncSpace, 1_000L) { privateKey -> authority.keys.store(organization, privateKey) }

        val exported = assertIs<RecoveryExportOutcome.Exported>(authority.manager.exportOfflinePackage(organization, syncSpace, 2_000L)).generated
        val bytes = exported.packageBytes
        val code = exported.recoveryCode

        // Verifying on the exporting device checks the bytes against the code, the organization
        // and the sync space; a Restored<Unit> result carries no payload.
        assertIs<OrgRecoveryRestoreOutcome.Restored<Unit>>(authority.manager.verifyOfflinePackage(bytes, code, organization, syncSpace))

        val other = Device()
        // Without acknowledgement the import stops at DisclosureRequired, and the next assertion
        // checks that no key was written.
        assertEquals(
            RecoveryCapabilityImportOutcome.DisclosureRequired,
            other.manager.importOfflinePackage(bytes, code, organization, syncSpace, disclosureAcknowledged = false),
        )
        assertTrue(!other.keys.exists(organization))
        assertEquals(
            RecoveryCapabilityImportOutcome.Installed,
            other.manager.importOfflinePackage(bytes, code, organization, syncSpace, disclosureAcknowledged = true),
        )
        assertTrue(other.keys.exists(organization))
        // The installed key is the same recovery key: the other device can export a package that
        // the first device's code format accepts for the same Team.
        val reExported = assertIs<RecoveryExportOutcome.Exported>(other.manager.exportOfflinePackage(organization, syncSpace, 3_000L)).generated
        // Both exports give the same keyId, which shows the imported key is the one the first
        // device generated.
        assertEquals(exported.publicInfo.keyId, reExported.publicInfo.keyId)
    }

    @Test
    fun `a package is refused with a wrong code or for another Team`() {
        val authority = Device()
        OrgRecoveryPackageCodec().generate(organization, syncSpace, 1_000L) { privateKey -> authority.keys.store(organization, privateKey) }
        val exported = assertIs<RecoveryExportOutcome.Exported>(authority.manager.exportOfflinePackage(organization, syncSpace, 2_000L)).generated
        // A second generate with no callback yields an independent code for the same Team and
        // time, so it does not open the first device's package.
        val otherCode = OrgRecoveryPackageCodec().generate(organization, syncSpace, 1_000L).recoveryCode

        assertIs<OrgRecoveryRestoreOutcome.Failed>(authority.manager.verifyOfflinePackage(exported.packageBytes, otherCode, organization, syncSpace))
        val otherTeam = OrganizationId("7e2d3c4b-5a69-4d7e-8f90-1a2b3c4d5e6f")
        // The right bytes and code still fail when the organization differs, so the Team takes
        // part in verification.
        assertIs<OrgRecoveryRestoreOutcome.Failed>(authority.manager.verifyOfflinePackage(exported.packageBytes, exported.recoveryCode, otherTeam, syncSpace))

        val other = Device()
        // With disclosure acknowledged, a wrong code is still Refused, and the following assertion
        // confirms that nothing was installed.
        assertIs<RecoveryCapabilityImportOutcome.Refused>(
            other.manager.importOfflinePackage(exported.packageBytes, otherCode, organization, syncSpace, disclosureAcknowledged = true),
        )
        assertTrue(!other.keys.exists(organization))
    }
}
