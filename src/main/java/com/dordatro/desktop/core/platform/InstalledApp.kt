package com.dordatro.desktop.core.platform

import com.dordatro.desktop.core.update.UpdatePlatform
import java.nio.file.Path

/**
 * The two states of running Dordatro: from an installed native bundle the updater understands
 * ([Installed]), or from somewhere the updater can neither download to nor relaunch from
 * ([NotInstalled]) — a `./gradlew run` checkout, a bundle moved out of its folder structure,
 * a platform that is not supported.
 *
 * Modelled as a sealed interface rather than nullable fields because the non-[Installed]
 * state has nothing to carry: `platform`, `executable`, and `root` only ever exist
 * together, and a sealed type stops a caller from spelling a half-known install.
 */
sealed interface InstalledApp {
    /**
     * Being a data class, two detections of the same install compare equal by all three fields.
     */
    data class Installed(
        /** Which bundle flavour applies — [UpdatePlatform] pairs OS and architecture, so an
         *  unsupported combination has no value here at all. */
        val platform: UpdatePlatform,
        /** The installed launcher, as reported by jpackage. */
        val executable: Path,

        /** The folder the update replaces: on Windows the launcher's own folder, on macOS the
         *  `.app` bundle. */
        val root: Path,
    ) : InstalledApp

    /** Running somewhere we cannot safely replace ourselves from. */
    data object NotInstalled : InstalledApp
}
