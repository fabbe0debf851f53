/*
 * Holds one clock reading as wall-clock milliseconds plus a logical counter.
 */
package com.dordatro.desktop.database

data class SelectHlc(
    val wall_millis: Long,
    val logical: Long,
)
