/*
 * Forwards each suspend invocation to the receiver's discardTeamSetup and returns its result.
 */
package com.dordatro.desktop.app.composition

internal class DiscardTeamSetupRef(private val receiver: AppDependencies) {
    suspend operator fun invoke() = receiver.discardTeamSetup()
}
