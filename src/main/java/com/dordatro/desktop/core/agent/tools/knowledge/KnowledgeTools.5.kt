package com.dordatro.desktop.core.agent.tools.knowledge

import com.dordatro.desktop.core.agent.tools.ContentBlock
import com.dordatro.desktop.core.agent.tools.CursorDecode
import com.dordatro.desktop.core.agent.tools.RunCursorCodec
import com.dordatro.desktop.core.agent.tools.RunCursorPayload
import com.dordatro.desktop.core.agent.tools.RunToolContext
import com.dordatro.desktop.core.agent.tools.ToolArguments
import com.dordatro.desktop.core.agent.tools.ToolCallRequest
import com.dordatro.desktop.core.domain.chat.SourceManifestEntry
import com.dordatro.desktop.core.knowledge.revision.MaterializationCapability
import com.dordatro.desktop.core.knowledge.revision.MaterializationChangedException
import com.dordatro.desktop.core.search.unit.LocatorQuery
import com.dordatro.desktop.core.search.unit.PinnedReadResult
import com.dordatro.desktop.core.search.unit.ReadCursor
import com.dordatro.desktop.core.search.unit.ReadRequest
import com.dordatro.desktop.core.search.unit.ReadTarget
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class KnowledgeTools(
    private val ports: KnowledgeToolPorts,
    private val state: () -> KnowledgeRunState,
) {
    /** The blocks as dated by the configured dater, or unchanged when there is no dater or it returns nothing. */
    private suspend fun dated(entry: SourceManifestEntry, blocks: List<ContentBlock>): List<ContentBlock> =
        ports.dater?.dateAll(entry.documentVersionId, blocks) ?: blocks

    /** A WHOLE read, bounded by `maxBytes`: shows the source only when it fits, otherwise says so. */
    suspend fun readWhole(entry: SourceManifestEntry, context: RunToolContext, maxBytes: Int): WholeRead {
        val descriptor = readSource()
        val args = buildJsonObject {
            // The return leaves readWhole from inside the builder, so a source with no run handle
            // fails before anything is read.
            put("source", state().handles.handleOf(entry.documentVersionId) ?: return WholeRead.Failed)
            put("target", "WHOLE")
        }
        val call = ToolCallRequest("whole", descriptor.id, descriptor.version, ToolArguments.of(descriptor.inputSchema, args), null)
        // maxBytes is raised to at least 1 only for the request. The check below still uses the
        // raw value, so with zero or less any non-empty text counts as too large.
        val request = ReadRequest(entry.documentVersionId, entry.sourceRevisionId, ReadTarget.Whole, maxUnits = 100_000, maxBytes = maxBytes.coerceAtLeast(1), null)
        return try {
            ports.guard.guarded(listOf(entry.documentVersionId), listOf(MaterializationCapability.RAW_STRUCTURE)) {
                val page = (ports.reader.read(request) as? PinnedReadResult.Page)?.page
                // The size is UTF-8 bytes summed over all exact texts, not characters. For
                // example, "é" counts 2 and "ab" counts 2.
                val size = page?.exactTexts?.sumOf { it.text.encodeToByteArray().size } ?: 0
                when {
                    // An empty page counts as a failure rather than an empty Shown result.
                    page == null || page.exactTexts.isEmpty() -> WholeRead.Failed
                    // A page that is not exhausted means the reader stopped before the end. The
                    // byte total is also checked against maxBytes itself.
                    !page.exhausted || size > maxBytes -> WholeRead.TooLarge
                    else -> WholeRead.Shown(pageEnvelope(call, context, entry, page, state(), whole = true), size)
                }
            }
        } catch (e: MaterializationChangedException) {
            // A source that changes during the guarded read is reported as Failed, never as
            // TooLarge.
            WholeRead.Failed
        }
    }

    /**
     * The source behind a [handle] that names a passage (a unit handle or an evidence span) rather than
     * a source itself, or `null` when passage resolution is off, the handle resolves to no source, or the
     * span's source revision no longer matches the source's.
     */
    private fun passageSource(handle: String, runState: KnowledgeRunState): SourceManifestEntry? {
        if (!ports.resolvePassageSource) return null
        // A unit handle wins over an evidence span with the same handle.
        runState.handles.sourceOfUnit(handle)?.let { return it }
        val passage = runState.evidence.span(handle) ?: return null
        val source = runState.handles.handleOf(passage.versionId)?.let { runState.handles.source(it) }
        // A span whose source revision differs from the current source yields null instead of a
        // stale source.
        return source?.takeIf { it.sourceRevisionId == passage.sourceRevisionId }
    }

    /** Maps the model's target (page / page range / heading / unit ids / whole / cursor) to a [ReadTarget], or `null` when its argument is missing. */
    private fun readTarget(
        call: ToolCallRequest,
        context: RunToolContext,
        entry: SourceManifestEntry,
        handles: RunHandles,
    ): TargetOrError? {
        val arguments = call.arguments
        return when (arguments.requireString("target")) {
            "PAGE" -> arguments.int("page")?.let { TargetOrError.Target(ReadTarget.Locator(LocatorQuery.Page(it))) }
            "PAGE_RANGE" -> arguments.int("page")?.let { first -> TargetOrError.Target(ReadTarget.Locator(LocatorQuery.PageRange(first, arguments.int("lastPage") ?: first))) }
            "HEADING" -> arguments.string("heading")?.let { TargetOrError.Target(ReadTarget.Locator(LocatorQuery.HeadingPath(it))) }
            "UNITS" -> {
                // A single unknown handle rejects the whole list. An absent or empty list falls
                // through to null.
                val ids = (arguments.strings("units") ?: emptyList()).map { handle ->
                    handles.unit(handle) ?: return TargetOrError.Error("UNKNOWN_HANDLE")
                }
                ids.takeIf { it.isNotEmpty() }?.let { TargetOrError.Target(ReadTarget.UnitIds(it)) }
            }
            "WHOLE" -> TargetOrError.Target(ReadTarget.Whole)
            "CURSOR" -> arguments.string("cursor")?.let { decodeCursor(it, context, entry, state()) }
            else -> null
        }
    }

    /** Decodes a model-supplied cursor, translating the compact model-facing name first. Errors are explicit codes, never a fallback. */
    private fun decodeCursor(named: String, context: RunToolContext, entry: SourceManifestEntry, runState: KnowledgeRunState): TargetOrError {
        // Only strings that match the short-name pattern are looked up. Anything else is decoded
        // as a signed token as it stands.
        val signed = if (ports.shortCursor && KnowledgeRunState.CURSOR_NAME.matches(named)) {
            runState.signedCursor(named) ?: return TargetOrError.Error("CURSOR_UNKNOWN")
        } else named
        // This binds the cursor to the tool id, tool version, run, manifest and source version.
        // The position is left empty because it comes from the token.
        val expected = RunCursorPayload(
            toolId = READ_SOURCE_TOOL_ID, toolVersion = 1, runId = context.runId,
            manifestHash = context.manifest.hash(), scopeHash = RunCursorCodec.sha256(entry.documentVersionId),
            mode = "READ", position = "",
        )
        // A token whose signature checks out but whose position does not parse gives
        // CURSOR_MALFORMED.
        return when (val decoded = RunCursorCodec.decode(signed, context.cursorKey, expected)) {
            is CursorDecode.Invalid -> TargetOrError.Error(decoded.code)
            is CursorDecode.Valid -> ReadCursorCodec.decode(decoded.payload.position, entry)
                ?.let { TargetOrError.Target(ReadTarget.Continue(it)) }
                ?: TargetOrError.Error("CURSOR_MALFORMED")
        }
    }

    /** Signs a continuation and, on the short-cursor path, swaps the long token for its short name so the model never sees it. */
    private fun encodeCursor(context: RunToolContext, entry: SourceManifestEntry, cursor: ReadCursor, runState: KnowledgeRunState): String {
        val signed = signedCursor(context, entry, cursor)
        // When no short name is returned, the long signed token is handed out instead.
        return if (ports.shortCursor) runState.cursorName(signed) ?: signed else signed
    }

    /** Encodes [cursor] and signs it for this run, manifest and source version. */
    private fun signedCursor(context: RunToolContext, entry: SourceManifestEntry, cursor: ReadCursor): String =
        RunCursorCodec.encode(
            RunCursorPayload(
                toolId = READ_SOURCE_TOOL_ID, toolVersion = 1, runId = context.runId,
                manifestHash = context.manifest.hash(), scopeHash = RunCursorCodec.sha256(entry.documentVersionId),
                mode = "READ", position = ReadCursorCodec.encode(cursor),
            ),
            context.cursorKey,
        )

    private companion object {
        // encodeCursor and decodeCursor must share this id, or every cursor will fail to decode.
        const val READ_SOURCE_TOOL_ID = "knowledge.read_source"
    }
}
