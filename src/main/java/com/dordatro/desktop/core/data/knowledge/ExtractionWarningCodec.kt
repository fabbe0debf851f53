package com.dordatro.desktop.core.data.knowledge

import com.dordatro.desktop.core.domain.document.DocumentError
import com.dordatro.desktop.core.domain.document.DocumentException
import com.dordatro.desktop.core.domain.knowledge.ExtractionWarning
import com.dordatro.desktop.core.domain.knowledge.ExtractionWarningKind
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Encodes/decodes typed extraction warnings as JSON: a list of
 * `{kind, firstPage, lastPage}` objects, page fields nullable. Decoding uses
 * `ignoreUnknownKeys`.
 *
 * Malformed text or an unknown warning kind is reported as a [DocumentException]
 * with [DocumentError.DatabaseFailure].
 */
object ExtractionWarningCodec {

    private val json = Json { ignoreUnknownKeys = true }
    private val listSerializer = ListSerializer(WarningDto.serializer())

    /** JSON array text for [warnings]. */
    fun encode(warnings: List<ExtractionWarning>): String =
        json.encodeToString(
            listSerializer,
            warnings.map { WarningDto(it.kind.name, it.firstPage, it.lastPage) },
        )

    /** The warnings decoded from JSON array text. */
    fun decode(text: String): List<ExtractionWarning> =
        try {
            json.decodeFromString(listSerializer, text).map {
                ExtractionWarning(
                    kind = try {
                        // Kinds are stored by enum constant name, so renaming or removing a
                        // constant makes older stored warnings fail here.
                        ExtractionWarningKind.valueOf(it.kind)
                    } catch (_: IllegalArgumentException) {
                        throw DocumentException(DocumentError.DatabaseFailure)
                    },
                    firstPage = it.firstPage,
                    lastPage = it.lastPage,
                )
            }
        } catch (_: SerializationException) {
            // Malformed or non-array text ends here; the caller sees a database failure, not a
            // parse error.
            throw DocumentException(DocumentError.DatabaseFailure)
        } catch (_: IllegalArgumentException) {
            // Any other IllegalArgumentException during decoding is mapped to the same database
            // failure.
            throw DocumentException(DocumentError.DatabaseFailure)
        }

    /**
     * Page fields default to null, so a null page is left out when encoding and reads back as null
     * when absent.
     */
    @Serializable
    private data class WarningDto(
        val kind: String,
        val firstPage: Int? = null,
        val lastPage: Int? = null,
    )
}
