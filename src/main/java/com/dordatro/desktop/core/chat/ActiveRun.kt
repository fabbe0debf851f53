/*
 * Immutable pair of a chat turn id and the instant its run started.
 */
package com.dordatro.desktop.core.chat

import com.dordatro.desktop.core.domain.ids.ChatTurnId
import java.time.Instant

data class ActiveRun(val turnId: ChatTurnId, val startedAt: Instant)
