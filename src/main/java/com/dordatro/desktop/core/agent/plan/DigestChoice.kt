package com.dordatro.desktop.core.agent.plan

/** A choice in the digest, identified by its handle. */
data class DigestChoice(val handle: String, val title: String)
