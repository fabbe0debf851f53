package com.dordatro.desktop.core.ai.local

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Resolves the downloadable weight URL for a Library entry. Pinned to an exact
 * HuggingFace commit SHA (never `main`/`latest`) so every build depends on one
 * immutable revision and can't drift.
 */
@Serializable
data class LocalModelSource(
    @SerialName("huggingFaceRepository")
    val repository: String,
    @SerialName("huggingFaceRevision")
    val revision: String,
) {
    /** e.g. `https://huggingface.co/<owner>/<name>/resolve/<SHA>` */
    val urlPrefix: String
        get() = "https://huggingface.co/$repository/resolve/$revision"

    /**
     * Problems that would make the configured source unsafe or unusable, empty
     * on success.
     */
    fun validate(): List<String> = buildList {
        // This only requires a slash, so "/name", "owner/" and "a/b/c" all pass.
        if (repository.isBlank() || !repository.contains("/")) {
            add("repository must look like owner/name")
        }
        // The whole string must be lowercase hex. An uppercase SHA, a 7-character short SHA, a
        // branch or a tag all fail.
        if (!COMMIT_SHA.matches(revision)) {
            add("revision must be a 40-character commit SHA, not a branch")
        }
    }

    private companion object {
        val COMMIT_SHA = Regex("[0-9a-f]{40}")
    }
}
