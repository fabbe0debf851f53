package com.dordatro.desktop.core.domain.ids

import com.dordatro.desktop.core.domain.team.OrgRecoveryKeyId

/** The id of an organization's recovery key, under the name the setup presentation uses. */
typealias RecoveryKeyId = OrgRecoveryKeyId
