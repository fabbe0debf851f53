/*
 * Picks the file that BlobUploader encrypts for a given content role and marks it as transient or
 * not. For ORIGINAL_SOURCE it reuses the imported file, resolved through fileStore. For
 * CANONICAL_TEXT it writes the text into tempDir. The transient flag later tells
 * deleteTemporaryFiles to delete only the materialised temp file.
 */
package com.dordatro.desktop.core.sync

import com.dordatro.desktop.core.domain.sync.ContentRole
import com.dordatro.desktop.core.domain.sync.SyncErrorCode
import com.dordatro.desktop.core.domain.sync.SyncException
import com.dordatro.desktop.core.sync.dto.DocumentVersionResourceV1
import java.nio.file.Files

/**
 * Map a content role to the plaintext that gets encrypted. `ORIGINAL_SOURCE` is the on-disk
 * imported copy, used in place. `CANONICAL_TEXT` materialises `document_text.canonical_blocks`
 * into a transient temp file. PII-span and snapshot roles are rejected.
 */
internal suspend fun BlobUploader.resolvePlaintext(
    role: ContentRole,
    version: DocumentVersionResourceV1,
): BlobUploader.PlaintextSource =
    when (role) {
        ContentRole.ORIGINAL_SOURCE -> {
            // executeAsOne requires exactly one row for the version id and throws otherwise.
            val source = database.documentQueries.selectVersionById(version.versionId).executeAsOne()
            BlobUploader.PlaintextSource(fileStore.resolve(source.imported_relative_path), transient = false)
        }
        ContentRole.CANONICAL_TEXT -> {
            val text = database.documentQueries.selectTextForVersion(version.versionId).executeAsOne()
            // A null value for canonical_blocks means the row has no canonical text to sync, so
            // the version fails with LOCAL_DATABASE_FAILURE and a hint to re-import it.
            val blocks = text.canonical_blocks
                ?: throw SyncException(
                    code = SyncErrorCode.LOCAL_DATABASE_FAILURE,
                    message = "version predates the canonical-sync format; re-import to sync it",
                )
            // The name comes from the version id, so version "v1" gives "v1.canonical.part".
            // Files.write with its default options truncates any file already there for that
            // version.
            val temp = tempDir.resolve("${version.versionId}.canonical.part")
            // encodeToByteArray writes the text as UTF-8 bytes.
            Files.write(temp, blocks.encodeToByteArray())
            BlobUploader.PlaintextSource(temp, transient = true)
        }
        // These roles are refused with SyncErrorCode.UNKNOWN rather than given a file.
        ContentRole.PII_SPANS -> throw SyncException(
            code = SyncErrorCode.UNKNOWN,
            message = "PII span blobs are not published by this build",
        )
        ContentRole.SNAPSHOT -> throw SyncException(
            code = SyncErrorCode.UNKNOWN,
            message = "snapshot blobs are produced by SnapshotService, not the upload worker",
        )
    }
