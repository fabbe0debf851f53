package com.dordatro.desktop.core.reporting

import kotlinx.serialization.Serializable

/** The thrown objects of one chain. */
@Serializable
public data class ThrownChain(val thrown: List<Thrown>)
