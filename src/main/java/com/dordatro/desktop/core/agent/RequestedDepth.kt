/*
 * Defines two serializable depth levels, each encoded by its constant name.
 */
package com.dordatro.desktop.core.agent

import kotlinx.serialization.Serializable

@Serializable
enum class RequestedDepth { BRIEF, DETAILED }
