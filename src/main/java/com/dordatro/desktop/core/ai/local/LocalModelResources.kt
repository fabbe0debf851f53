package com.dordatro.desktop.core.ai.local

import com.dordatro.desktop.core.ai.local.engine.EngineInstall
import com.dordatro.desktop.core.ai.local.engine.EnginePidFile
import com.dordatro.desktop.core.ai.local.engine.EngineProcess
import com.dordatro.desktop.core.assets.AssetGroup
import com.dordatro.desktop.core.assets.AssetInstalling
import com.dordatro.desktop.core.assets.AssetStore
import com.dordatro.desktop.core.platform.NativeFilePermissions

/**
 * The installer-store layer beneath [LocalModelManager]: the engine install,
 * the Model Library groups, engine process lifecycle, and filesystem
 * permissions, injected as one object.
 */
class LocalModelResources(
    /** The installer's asset store. */
    val store: AssetStore,
    /** Installs the Library groups. */
    val installer: AssetInstalling,
    /** Engine + companions group, or null when there is none. */
    val engineGroup: AssetGroup?,
    /** The Library group for a menu entry. */
    val modelGroup: (LocalModelEntry) -> AssetGroup,
    /** Every group the manager installs and checks locally. */
    val allLocalGroups: List<AssetGroup>,
    val locateEngine: suspend () -> EngineInstall?,
    /** Creates an [EngineProcess] for an engine install. */
    val engineFactory: (EngineInstall) -> EngineProcess,
    /** The last-known engine pid. */
    val pidFile: EnginePidFile,
    /** File permission handling for installed files. */
    val permissions: NativeFilePermissions,
    /** Engine warm-up after install/adoption. */
    val warmUp: (EngineInstall) -> Unit,
    /** True only when the app ships the engine bundle. */
    val engineBundled: Boolean = false,
)
