/*
 * Holds an observation envelope together with its text as one immutable value.
 */
package com.dordatro.desktop.core.agent

import com.dordatro.desktop.core.agent.tools.ObservationEnvelope

data class BoundedObservation(val envelope: ObservationEnvelope, val text: String)
