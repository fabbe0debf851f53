/*
 * Groups one break-glass delivery task with its content key wrap and signature bytes.
 */
package com.dordatro.desktop.core.auth.team

internal data class ScreenBreakGlassDeliveryCommit(
    val task: ScreenBreakGlassDeliveryTask,
    val wrap: ScreenBreakGlassContentKeyWrap,
    val signature: ByteArray,
)
