/*
 * Defines a closed set of document failures for file, folder, extraction, embedding, indexing,
 * import and web-fetch steps, each a singleton whose only data is a code string. Because the
 * interface is sealed, a when over DocumentError can list every case without an else branch. Each
 * code literal spells its object's name exactly, so toString and code read the same.
 */
package com.dordatro.desktop.core.domain.document

// A document failure that carries only a stable code and no further payload.
public sealed interface DocumentError {

    // The stable identifier for this failure.
    public val code: String

    /**
     * As a data object, this case is equal only to itself and is never allocated per use, so
     * callers can match on the type or on code interchangeably.
     */
    public data object UnsupportedFileType : DocumentError {
        /**
         * The code is a fixed literal, not read from the class name, so renaming an object leaves
         * its code untouched, while editing the literal changes the stable identifier.
         */
        override val code: String = "UnsupportedFileType"
    }

    public data object FileUnavailable : DocumentError {
        override val code: String = "FileUnavailable"
    }

    public data object FilePermissionDenied : DocumentError {
        override val code: String = "FilePermissionDenied"
    }

    public data object FileTooLarge : DocumentError {
        override val code: String = "FileTooLarge"
    }

    public data object FolderEmpty : DocumentError {
        override val code: String = "FolderEmpty"
    }

    public data object FolderTooLarge : DocumentError {
        override val code: String = "FolderTooLarge"
    }

    public data object CopyFailed : DocumentError {
        override val code: String = "CopyFailed"
    }

    public data object HashFailed : DocumentError {
        override val code: String = "HashFailed"
    }

    public data object ExtractionFailed : DocumentError {
        override val code: String = "ExtractionFailed"
    }

    public data object NoExtractableText : DocumentError {
        override val code: String = "NoExtractableText"
    }

    public data object PasswordRequired : DocumentError {
        override val code: String = "PasswordRequired"
    }

    public data object PasswordIncorrect : DocumentError {
        override val code: String = "PasswordIncorrect"
    }

    public data object UnsupportedEncoding : DocumentError {
        override val code: String = "UnsupportedEncoding"
    }

    public data object ChunkingFailed : DocumentError {
        override val code: String = "ChunkingFailed"
    }

    /**
     * The three embedding cases each carry their own code, so an absent model, a corrupt model and
     * a failure during generation never share an identifier.
     */
    public data object EmbeddingModelUnavailable : DocumentError {
        override val code: String = "EmbeddingModelUnavailable"
    }

    public data object EmbeddingModelCorrupt : DocumentError {
        override val code: String = "EmbeddingModelCorrupt"
    }

    public data object EmbeddingGenerationFailed : DocumentError {
        override val code: String = "EmbeddingGenerationFailed"
    }

    public data object LexicalIndexingFailed : DocumentError {
        override val code: String = "LexicalIndexingFailed"
    }

    public data object SemanticIndexingFailed : DocumentError {
        override val code: String = "SemanticIndexingFailed"
    }

    public data object DatabaseFailure : DocumentError {
        override val code: String = "DatabaseFailure"
    }

    public data object ImportInterrupted : DocumentError {
        override val code: String = "ImportInterrupted"
    }

    public data object VersionReplaceRejected : DocumentError {
        override val code: String = "VersionReplaceRejected"
    }

    public data object OcrUnavailable : DocumentError {
        override val code: String = "OcrUnavailable"
    }

    public data object ResourceLimitExceeded : DocumentError {
        override val code: String = "ResourceLimitExceeded"
    }

    /** Web fetch failed because the network is offline. */
    public data object WebOffline : DocumentError {
        /**
         * Every web-fetch case starts both its object name and its code with Web, so these codes
         * can be told apart from the file and folder ones by prefix alone.
         */
        override val code: String = "WebOffline"
    }

    /** Web fetch returned a non-success HTTP status. */
    public data object WebHttpError : DocumentError {
        override val code: String = "WebHttpError"
    }

    /** Web fetch response was too large. */
    public data object WebTooLarge : DocumentError {
        override val code: String = "WebTooLarge"
    }

    /** Web fetch timed out. */
    public data object WebTimeout : DocumentError {
        override val code: String = "WebTimeout"
    }

    /** Web fetch followed too many redirects. */
    public data object WebTooManyRedirects : DocumentError {
        override val code: String = "WebTooManyRedirects"
    }

    /** Invalid URL for web ingestion. */
    public data object WebInvalidUrl : DocumentError {
        override val code: String = "WebInvalidUrl"
    }

    /** Fetched web content is of an unsupported type. */
    public data object WebUnsupportedContent : DocumentError {
        override val code: String = "WebUnsupportedContent"
    }

    /** The URL points to a private network address. */
    public data object WebPrivateAddress : DocumentError {
        /**
         * A new case added here must be handled by every exhaustive when over DocumentError that
         * has no else branch before that code compiles, and it needs a code no other case uses.
         */
        override val code: String = "WebPrivateAddress"
    }
}
