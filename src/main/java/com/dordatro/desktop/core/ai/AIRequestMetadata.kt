/*
 * Holds two counts describing a request's context items and history messages.
 */
package com.dordatro.desktop.core.ai

data class AIRequestMetadata(
    val contextItemCount: Int,
    val historyMessageCount: Int,
)
