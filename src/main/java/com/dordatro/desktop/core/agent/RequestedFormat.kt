/*
 * Defines four serializable format choices, each encoded by its constant name.
 */
package com.dordatro.desktop.core.agent

import kotlinx.serialization.Serializable

@Serializable
enum class RequestedFormat { LIST, TABLE, PROSE, CHART }
