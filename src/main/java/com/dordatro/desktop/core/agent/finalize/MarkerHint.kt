/*
 * Pairs an offset with a list of label strings as one hint.
 */
package com.dordatro.desktop.core.agent.finalize

data class MarkerHint(val offset: Int, val labels: List<String>)
