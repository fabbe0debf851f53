package com.dordatro.desktop.features.classicimport

import com.dordatro.desktop.core.domain.brain.BrainException
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.ingestion.classic.ClassicExport
import com.dordatro.desktop.core.ingestion.classic.ClassicExportParser
import com.dordatro.desktop.core.ingestion.classic.ClassicImportEvent
import com.dordatro.desktop.core.ingestion.classic.ClassicParseOutcome
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Drives the Classic export import screen: debounced parsing of the pasted text, a read-only
 * [ClassicImportPreview], and — on import — the migration use case, publishing the resulting
 * brain ids back out via `onBrainsReady`.
 *
 * Nothing is written by this class itself; [preview] only checks whether the listed paths exist.
 */
class ClassicImportViewModel(
    private val scope: CoroutineScope,
    private val runImport: (workspaceId: WorkspaceId, export: ClassicExport) -> Flow<ClassicImportEvent>,
    private val onBrainsReady: (List<BrainId>) -> Unit,
    private val unnamedBrain: String,
    /** Whether a Classic path exists on this computer. */
    private val pathExists: (String) -> Boolean = Companion::existsOnThisComputer,
    private val parseDispatcher: CoroutineDispatcher = Dispatchers.Default,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val debounceMillis: Long = DEBOUNCE_MILLIS,
) {

    private val mutableState = MutableStateFlow(ClassicImportUiState())
    val uiState: StateFlow<ClassicImportUiState> = mutableState.asStateFlow()

    private var reading: Job? = null
    private var parsed: ClassicExport? = null

    /** Parse [text] (debounced). Blank text only resets the state. */
    fun onTextChanged(text: String) {
        // Dropping the old outcome, preview and export first means neither a stale preview nor a
        // stale import can come from earlier text.
        mutableState.update { it.copy(text = text, outcome = null, preview = null, failed = false) }
        parsed = null
        // Cancelling the pending job restarts the debounce on every keystroke, so only the text
        // that stays unchanged for debounceMillis gets parsed.
        reading?.cancel()
        if (text.isBlank()) return
        reading = scope.launch {
            delay(debounceMillis)
            val outcome = withContext(parseDispatcher) { ClassicExportParser.parse(text, unnamedBrain) }
            val export = (outcome as? ClassicParseOutcome.Parsed)?.export
            // The preview touches the file system, so it runs on the IO dispatcher, and it stays
            // null when parsing did not succeed.
            val preview = export?.let { withContext(ioDispatcher) { preview(it) } }
            // The export is kept only once its preview is built, so import never sees an export
            // the screen hasn't shown.
            parsed = export
            mutableState.update { it.copy(outcome = outcome, preview = preview) }
        }
    }

    /** Import the parsed export into [workspaceId], publishing the brain ids once they are ready. */
    fun import(workspaceId: WorkspaceId) {
        val state = mutableState.value
        val export = parsed ?: return
        if (!state.canImport) return
        mutableState.update { it.copy(running = true, failed = false) }
        scope.launch {
            try {
                runImport(workspaceId, export).collect { event ->
                    if (event is ClassicImportEvent.BrainsReady) {
                        onBrainsReady(event.brainIds)
                        // Clearing resets text and preview but leaves running set; the finally
                        // block below resets it.
                        clear()
                    }
                }
            } catch (_: BrainException) {
                // Only BrainException marks the import as failed; cancellation and other
                // exceptions pass through without it.
                mutableState.update { it.copy(failed = true) }
            } finally {
                // This runs on success, failure and cancellation alike, so the running flag
                // never stays stuck.
                mutableState.update { it.copy(running = false) }
            }
        }
    }

    fun clear() {
        reading?.cancel()
        parsed = null
        mutableState.update { it.copy(text = "", outcome = null, preview = null, failed = false) }
    }

    /** Materialize what was already parsed, counting the paths of each brain that exist. Never writes. */
    private fun preview(export: ClassicExport): ClassicImportPreview {
        val brains = export.brains.map { parsedBrain ->
            ClassicBrainPreview(
                name = parsedBrain.name,
                files = parsedBrain.paths.size,
                found = parsedBrain.paths.count { pathExists(it) },
            )
        }
        return ClassicImportPreview(
            brains = brains,
            ignoredLines = export.ignoredLines,
            ended = export.ended,
        )
    }

    companion object {
        internal const val DEBOUNCE_MILLIS: Long = 300L

        /** True when [text] is an absolute path that exists; false for anything unparseable. */
        fun existsOnThisComputer(text: String): Boolean =
            runCatching { Path.of(text) }
                .map { it.isAbsolute && Files.exists(it) }
                .getOrDefault(false)
    }
}
