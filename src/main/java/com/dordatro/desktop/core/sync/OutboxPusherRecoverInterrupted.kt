package com.dordatro.desktop.core.sync

import app.cash.sqldelight.db.QueryResult

/**
 * Restores outbox rows that an interrupted run left in flight, returning the query result.
 */
internal suspend fun OutboxPusher.recoverInterruptedRows(): QueryResult<Long> = queries.recoverInFlightOutbox()
