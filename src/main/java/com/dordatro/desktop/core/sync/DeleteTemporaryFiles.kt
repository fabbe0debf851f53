package com.dordatro.desktop.core.sync

import java.nio.file.Files
import java.nio.file.Path

/** Remove the on-disk ciphertext and, for transient (materialised) plaintext, that too. */
internal fun deleteTemporaryFiles(
    cipherPath: Path,
    plaintext: BlobUploader.PlaintextSource,
) {
    // deleteIfExists does not fail if the file is already gone.
    Files.deleteIfExists(cipherPath)
    // Non-transient plaintext is the imported original and is kept.
    if (plaintext.transient) Files.deleteIfExists(plaintext.path)
}
