/*
 * Wraps selecting an organization as a suspend function value, reading the organization id from a
 * Select action.
 */
package com.dordatro.desktop.features.team

private class SelectAction(
    private val model: TeamOwnerSetupViewModel,
    private val action: TeamOwnerSetupAction,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // The cast throws ClassCastException if any other action variant was passed in.
        val select = action as TeamOwnerSetupAction.Select
        model.select(select.organizationId)
    }
}
