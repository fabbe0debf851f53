package com.dordatro.desktop.core.agent

/** A seed block (if any), whether a held plan is reused, and whether a search was made. */
private class PlanSeed(val block: SeedBlock?, val reuseHeld: Boolean, val searched: Boolean = false)
