/*
 * Suspending seam that reads an import package as bytes or saves an export package.
 */
package com.dordatro.desktop.core.platform

interface TeamRecoveryPackageFiles {
    suspend fun chooseImportPackage(): ByteArray?

    suspend fun saveExportPackage(packageBytes: ByteArray): Boolean
}
