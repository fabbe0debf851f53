package com.dordatro.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.dordatro.desktop.app.composition.AppDependencies
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.platform.AppDataDirectory
import com.dordatro.desktop.core.platform.LocalStateReset
import com.dordatro.desktop.core.product.ProductMetadata
import com.dordatro.desktop.core.update.AppVersion
import com.dordatro.desktop.features.ask.AskUiState
import com.dordatro.desktop.features.ask.ThreadListItem
import com.dordatro.desktop.features.brains.BrainChatItem
import com.dordatro.desktop.features.settings.SupportInfo
import com.dordatro.desktop.features.settings.SupportSettingsScreen
import com.dordatro.desktop.features.settings.contactMailto
import com.dordatro.desktop.features.settings.supportMailto
import com.dordatro.desktop.ui.Strings
import com.dordatro.desktop.ui.components.ContactRequest
import java.nio.file.Files
import java.time.Instant

/** The newest question (a thread title) asked against each brain, across all saved chats. */
fun lastQuestionsByBrain(threads: List<ThreadListItem>): Map<BrainId, String> {
    // Insertion order keeps brains in the order they first appear in threads.
    val best = linkedMapOf<BrainId, ThreadListItem>()
    for (t in threads) {
        for (brain in t.brainIds) {
            val prev = best[brain]
            // A thread with no updatedAt ranks as oldest, so it wins only when it is the first
            // seen for that brain. The strict comparison keeps the earlier thread on ties, so list
            // order breaks ties.
            if (prev == null || (t.updatedAt ?: Instant.MIN) > (prev.updatedAt ?: Instant.MIN)) {
                best[brain] = t
            }
        }
    }
    return best.mapValues { it.value.title }
}

/** The chats that include [brainId], newest first. */
private fun brainChats(brainId: BrainId, askState: AskUiState): List<BrainChatItem> =
    askState.threads
        .filter { brainId in it.brainIds }
        .sortedByDescending { it.updatedAt }
        .map { BrainChatItem(it.id, it.title, it.preview, it.updatedAt) }

/** Builds one mailto link to support, including app/version/platform context. */
private fun contactMailtoFor(request: ContactRequest): String {
    val email = ProductMetadata.CURRENT.supportEmail
    // The fallback mail carries no help link and no log reveal.
    return request.place?.let { place ->
        contactMailto(
            email = email,
            versionLine = supportVersionLine(),
            place = place,
            supportCode = request.code,
        )
    } ?: run {
        // Without a place, fall back to the ordinary support mail.
        supportMailto(
            SupportInfo(
                supportEmail = email,
                helpUrl = "",
                versionLine = supportVersionLine(),
                canRevealLogs = false,
            ),
        )
    }
}

/** The "App version · platform" context line carried into the support mail and Settings. */
private fun supportVersionLine(): String {
    // "?" stands in when the version cannot be loaded.
    val version = AppVersion.load()?.toString() ?: "?"
    // Example: "Mac OS X" with "14.2" becomes "macOS 14.2". When both properties are missing, trim
    // leaves an empty platform part.
    val os = (System.getProperty("os.name") ?: "").replace("Mac OS X", "macOS")
    val osVersion = System.getProperty("os.version") ?: ""
    return Strings.supportVersionLine(version, "$os $osVersion".trim())
}

@Composable
private fun SupportPane(deps: AppDependencies, debugReset: LocalStateReset?, onQuit: () -> Unit, onImportFromClassic: () -> Unit, canImportFromClassic: Boolean) {
    val logPath = remember { AppDataDirectory().resolve().resolve("dordatro.log") }
    // This is computed once per composition, so canRevealLogs keeps its first value even if the
    // log file is created later.
    val info = remember {
        val p = ProductMetadata.CURRENT
        SupportInfo(
            supportEmail = p.supportEmail,
            helpUrl = p.helpUrl,
            versionLine = supportVersionLine(),
            canRevealLogs = Files.exists(logPath),
            isWindows = (System.getProperty("os.name") ?: "").lowercase().contains("win"),
        )
    }
    // The "reset local data" section shows only when the reset is allowed. Requesting it arms
    // a reset that is applied on the next launch, then the app quits.
    val reset = debugReset?.takeIf { it.allowed }
    val onReset: (() -> Boolean)? = reset?.let {
        remember(it, onQuit) {
            {
                // A throwing request returns false and leaves the app running. Quitting happens
                // only after the request succeeded.
                runCatching { it.request() }
                    .onSuccess { onQuit() }
                    .isSuccess
            }
        }
    }
    val onEmail = remember(deps, info) { { deps.openExternal(supportMailto(info)) } }
    val onHelp = remember(deps, info) { { deps.openExternal(info.helpUrl) } }
    val onReveal = remember(deps, logPath) { { deps.fileRevealer.reveal(logPath.toString()) } }
    SupportSettingsScreen(
        info = info,
        onContactSupport = onEmail,
        onOpenHelp = onHelp,
        onRevealLogs = onReveal,
        onResetLocalData = onReset,
        onImportFromClassic = onImportFromClassic,
        canImportFromClassic = canImportFromClassic,
    )
}

/** Builds the local-state reset ([reset]) for this computer at startup and applies any
 *  pending reset ([outcome]).
 */
private fun debugResetAtStart(): Pair<LocalStateReset?, LocalStateReset.Outcome?> {
    // A failure in either step leaves null in its slot of the result.
    val reset = runCatching { LocalStateReset.forThisComputer() }.getOrNull()
    // runIfPending runs only when forThisComputer succeeded. A throw in either step yields a null
    // outcome, which logDebugReset ignores.
    return reset to runCatching { reset?.runIfPending() }.getOrNull()
}

/** Logs the outcome of a pending debug reset applied at startup —
 *  `Done` counts cleared secrets/entries, `Failed` names the failed step, `Ignored` is noted.
 *  `NotRequested` and null log nothing.
 */
private fun logDebugReset(logger: Logger, outcome: LocalStateReset.Outcome?): Unit = when (outcome) {
    is LocalStateReset.Outcome.Done ->
        logger.info("debug_reset_done", "secrets" to outcome.secrets, "entries" to outcome.entries)
    is LocalStateReset.Outcome.Failed ->
        logger.warn("debug_reset_failed", "step" to outcome.step.name)
    LocalStateReset.Outcome.Ignored -> logger.info("debug_reset_ignored")
    // With no else branch, every new Outcome case must be listed here or this will not compile.
    LocalStateReset.Outcome.NotRequested, null -> Unit
}
