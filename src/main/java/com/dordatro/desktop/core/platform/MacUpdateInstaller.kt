package com.dordatro.desktop.core.platform

import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.update.StagedUpdate
import com.dordatro.desktop.core.update.UpdateError
import com.dordatro.desktop.core.update.UpdateException
import com.dordatro.desktop.core.update.UpdateInstaller
import com.dordatro.desktop.core.update.UpdateRelease
import com.dordatro.desktop.core.update.UpdateStore
import com.dordatro.desktop.core.update.UpdateTrustRoots

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration

import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.deleteRecursively
import kotlin.io.path.name

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * The macOS installer.
 *
 * The new bundle is extracted and verified in staging, then swapped over the
 * running bundle; a detached helper script relaunches the app once this
 * process has exited.
 */
public class MacUpdateInstaller(
    /** The running bundle, e.g. `/Applications/Dordatro.app`. */
    private val bundle: Path,
    private val store: UpdateStore,
    private val runner: ProcessRunner,
    private val trustRoots: UpdateTrustRoots,
    private val ioDispatcher: CoroutineDispatcher,
    private val logger: Logger,
    /** Injectable so the relaunch script can be asserted on. */
    private val currentPid: Long = ProcessHandle.current().pid(),
) : UpdateInstaller {

    override suspend fun stage(release: UpdateRelease, artifact: Path): StagedUpdate =
        withContext(ioDispatcher) {
            val staging = store.stagingDirectory
            // Staging is emptied first so a bundle left by an earlier stage cannot be picked up
            // below.
            staging.deleteTree()
            Files.createDirectories(staging)

            // `-x -k` extracts a zip archive into staging.
            val extract = runner.run(
                command = listOf(DITTO, "-x", "-k", artifact.toString(), staging.toString()),
                timeout = EXTRACT_TIMEOUT,
            )
            if (!extract.succeeded) {
                logger.warn("update_stage_extract_failed", "exitCode" to extract.exitCode)
                throw UpdateException(UpdateError.InstallFailed)
            }

            // `Files.list` is not recursive, so only a `.app` directory at the top level of the
            // archive is accepted.
            val app = Files.list(staging).use { entries ->
                entries.filter { Files.isDirectory(it) && it.name.endsWith(BUNDLE_SUFFIX) }
                    .findFirst()
                    .orElse(null)
            }
            if (app == null) {
                logger.warn("update_stage_no_bundle")
                throw UpdateException(UpdateError.InstallFailed)
            }
            StagedUpdate(release, artifact, app)
        }

    /**
     * Accepts the staged bundle only when `codesign` verifies it, its
     * TeamIdentifier matches the pinned Apple team id, and Gatekeeper
     * (`spctl`) accepts it.
     */
    override suspend fun verifyNative(staged: StagedUpdate) {
        withContext(ioDispatcher) {
            // A staged update without a bundle fails verification instead of passing it.
            val app = staged.stagedBundle
                ?: throw UpdateException(UpdateError.NativeSignatureInvalid)

            if (trustRoots.appleTeamId.isBlank()) {
                // Without the team id there is nothing to pin the signer to, and
                // an unpinned `codesign --verify` would accept *any* valid signer.
                logger.warn("update_trust_root_missing", "root" to "appleTeamId")
                throw UpdateException(UpdateError.NativeSignatureInvalid)
            }

            val codesign = runner.run(
                command = listOf(CODESIGN, "--verify", "--deep", "--strict", app.toString()),
                timeout = VERIFY_TIMEOUT,
            )
            val details = runner.run(
                command = listOf(CODESIGN, "-dv", "--verbose=2", app.toString()),
                timeout = VERIFY_TIMEOUT,
            )
            // The whole trimmed line must equal the expected entry, so a pinned `ABC` does not
            // match `TeamIdentifier=ABCD`.
            val teamMatches = details.output.lineSequence()
                .any { it.trim() == "TeamIdentifier=${trustRoots.appleTeamId}" }

            val gatekeeper = runner.run(
                command = listOf(SPCTL, "--assess", "--type", "execute", app.toString()),
                timeout = VERIFY_TIMEOUT,
            )

            // All three checks have already run, so one log entry records every result even when
            // several fail.
            if (!codesign.succeeded || !teamMatches || !gatekeeper.succeeded) {
                logger.warn(
                    "update_native_signature_invalid",
                    "codesign" to codesign.exitCode,
                    "teamMatches" to teamMatches,
                    "spctl" to gatekeeper.exitCode,
                )
                throw UpdateException(UpdateError.NativeSignatureInvalid)
            }
        }
    }

    override suspend fun install(staged: StagedUpdate) {
        withContext(ioDispatcher) {
            val app = staged.stagedBundle ?: throw UpdateException(UpdateError.InstallFailed)

            // Drop the quarantine flag from the new bundle; a failure is only logged.
            val clearQuarantine = runner.run(
                command = listOf(XATTR, "-dr", QUARANTINE_ATTRIBUTE, app.toString()),
                timeout = VERIFY_TIMEOUT,
            )
            // A quarantine flag that could not be cleared does not stop the install.
            if (!clearQuarantine.succeeded) {
                logger.warn("update_quarantine_clear_failed", "exitCode" to clearQuarantine.exitCode)
            }

            // The swap happens before the helper is written. If writing or starting the helper
            // fails, the new bundle stays in place and the old one stays at `.old`.
            swap(app)

            val helper = store.helperPath(HELPER_NAME)
            try {
                // The script opens `bundle`, the installed path, because after the swap the new
                // bundle lives there and the staged path is empty.
                Files.writeString(helper, relaunchScript(pid = currentPid, app = bundle))
                runner.startDetached(listOf(SHELL, helper.toString()))
            } catch (e: IOException) {
                logger.warn("update_relaunch_helper_failed", "cause" to e::class.simpleName)
                throw UpdateException(UpdateError.InstallFailed, e)
            }

            logger.info("update_installed", "version" to staged.release.version.toString())
        }
    }

    /**
     * Move the old bundle aside and the new one into place, restoring the old
     * bundle if the second move fails.
     */
    private fun swap(newBundle: Path) {
        val previous = previousBundlePath()
        try {
            // An earlier `.old` is removed first, because `Files.move` without `REPLACE_EXISTING`
            // fails when the target exists.
            previous.deleteTree()
            Files.move(bundle, previous)
        } catch (e: IOException) {
            logger.warn("update_swap_failed", "step" to "backup", "cause" to e::class.simpleName)
            throw UpdateException(UpdateError.InstallFailed, e)
        }
        try {
            Files.move(newBundle, bundle)
        } catch (e: IOException) {
            // Put the old bundle back, or the app is gone.
            runCatching { Files.move(previous, bundle) }
            logger.warn("update_swap_failed", "step" to "replace", "cause" to e::class.simpleName)
            throw UpdateException(UpdateError.InstallFailed, e)
        }
    }

    override suspend fun cleanupPrevious() {
        withContext(ioDispatcher) {
            try {
                // Failing to remove the old bundle is only logged; the update itself already
                // succeeded.
                previousBundlePath().deleteTree()
            } catch (e: IOException) {
                logger.warn("update_cleanup_previous_failed", "cause" to e::class.simpleName)
            }
        }
    }

    /** `Dordatro.app` → `Dordatro.app.old`, beside the bundle it replaced. */
    private fun previousBundlePath(): Path =
        bundle.resolveSibling(bundle.name + PREVIOUS_SUFFIX)

    /**
     * `Files.deleteIfExists` cannot remove a non-empty directory, so a tree is
     * deleted recursively and anything else with a plain delete.
     */
    private fun Path.deleteTree() {
        if (Files.isDirectory(this)) {
            @OptIn(ExperimentalPathApi::class)
            deleteRecursively()
        } else {
            Files.deleteIfExists(this)
        }
    }

    companion object {
        const val HELPER_NAME = "relaunch.sh"
        const val PREVIOUS_SUFFIX = ".old"
        const val BUNDLE_SUFFIX = ".app"
        const val QUARANTINE_ATTRIBUTE = "com.apple.quarantine"
        const val DITTO = "/usr/bin/ditto"
        const val CODESIGN = "/usr/bin/codesign"
        const val SPCTL = "/usr/sbin/spctl"
        const val XATTR = "/usr/bin/xattr"
        const val SHELL = "/bin/sh"
        val EXTRACT_TIMEOUT: Duration = Duration.ofMinutes(5)
        val VERIFY_TIMEOUT: Duration = Duration.ofMinutes(2)

        /**
         * The restart helper: wait for the old process to exit, then open the
         * newly installed bundle.
         */
        internal fun relaunchScript(pid: Long, app: Path): String {
            // Single-quote the path for `sh`, escaping any single quote inside it.
            val quoted = "'" + app.toString().replace("'", "'\\''") + "'"
            return buildString {
                appendLine("#!/bin/sh")
                appendLine("# Written by Dordatro (SPEC-010): wait for the old process, then open the new app.")
                // `kill -0` sends no signal and only tests whether the pid still exists, so this
                // polls every 0.2 s until the old process has exited. The new bundle is never
                // opened alongside it.
                appendLine("while kill -0 $pid 2>/dev/null; do sleep 0.2; done")
                // `exec` replaces the shell with `open`, and `-n` starts a new instance even if
                // macOS still lists one as running. For example, `/A/It's.app` is written as
                // `'/A/It'\''s.app'`.
                append("exec /usr/bin/open -n ").append(quoted).append('\n')
            }
        }
    }
}
