package com.dordatro.desktop.core.data.team

import com.dordatro.desktop.core.crypto.OrgRecoveryGenerated

/** Result of a recovery-export attempt. */
sealed interface RecoveryExportOutcome {
    /** A recovery generation was produced and is handed over to the caller as [generated]. */
    class Exported(val generated: OrgRecoveryGenerated) : RecoveryExportOutcome

    /** This installation holds no recovery material to export. */
    data object NoMaterialOnThisDevice : RecoveryExportOutcome
}
