package com.dordatro.desktop.features.firstrun.onboarding

import androidx.compose.runtime.internal.StabilityInferred
import com.dordatro.desktop.core.assets.AssetInstallState
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.ingestion.FolderContents
import com.dordatro.desktop.core.ingestion.ImportProgress
import com.dordatro.desktop.core.onboarding.TrialStart
import java.nio.file.Path
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * The operations the onboarding feature needs from the rest of the app, handed in as functions
 * so the feature depends only on this class.
 */
@StabilityInferred(parameters = 1)
class OnboardingPorts(
    /** Ask the user which files to add. */
    val pickFiles: suspend () -> List<Path>,
    /** Create one brain; returns its id. */
    val createBrain: suspend (name: String) -> BrainId,
    /** Import files into a brain, streaming the progress. */
    val importFiles: (BrainId, List<Path>) -> Flow<ImportProgress>,
    /** Files to use when the user tries a sample instead of adding their own. */
    val sampleFiles: suspend () -> List<Path>,
    /** Install state of the on-device assets; may be null. */
    val installState: StateFlow<AssetInstallState>?,
    /** True once the workspace is ready to be shown. */
    val workspaceReady: StateFlow<Boolean>,
    /**
     * Start the trial. The callback is invoked while sign-in is pending. Null where starting a
     * trial is not available.
     */
    val startTrial: (suspend (onSignInPending: () -> Unit) -> TrialStart)? = null,
    /** Cancel a sign-in in progress. */
    val cancelSignIn: () -> Unit = {},
    /** Ask the user which folder to add; null when none is chosen. */
    val pickFolder: suspend () -> Path? = { null },
    /**
     * Say what each of the given folders holds. Defaults to treating each path as holding only
     * itself.
     */
    val expandFolders: suspend (List<Path>) -> List<FolderContents> = { paths ->
        paths.map { FolderContents(it, listOf(it), null) }
    },
    /** Link a folder to a brain. Defaults to doing nothing. */
    val linkFolder: suspend (BrainId, Path) -> Unit = { _, _ -> },
    )
