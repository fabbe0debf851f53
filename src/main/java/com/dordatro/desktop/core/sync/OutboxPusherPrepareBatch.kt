/*
 * Internal extension that forwards to OutboxPusher's prepareBatch, passing its nullable result
 * through unchanged.
 */
package com.dordatro.desktop.core.sync

internal suspend fun OutboxPusher.preparedBatch(): OutboxPusher.PreparedBatch? = prepareBatch()
