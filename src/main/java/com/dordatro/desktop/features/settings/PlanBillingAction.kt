/*
 * Models each plan and billing action as one case of a sealed interface, so an exhaustive when
 * over it must handle every case. Actions that need no input are singleton data objects. Actions
 * that carry input (a plan code, a device id, a lost-or-stolen flag or a device name) are data
 * classes, so two instances with equal values compare equal.
 */
package com.dordatro.desktop.features.settings

internal sealed interface PlanBillingAction {
    data object SignIn : PlanBillingAction
    data object ReopenSignIn : PlanBillingAction
    data object CancelSignIn : PlanBillingAction
    data object SignOut : PlanBillingAction
    data object Refresh : PlanBillingAction
    data class SelectPlan(val code: String) : PlanBillingAction
    data object Buy : PlanBillingAction
    data object StartTrial : PlanBillingAction
    data object ShowPlans : PlanBillingAction
    data object PlansShown : PlanBillingAction
    data object CheckAgain : PlanBillingAction

    // Device switching
    data object RefreshDevices : PlanBillingAction
    data object UseThisDevice : PlanBillingAction
    data class SelectDeviceToReplace(val deviceId: String) : PlanBillingAction
    data class SetLostOrStolen(val lostOrStolen: Boolean) : PlanBillingAction
    data class SetThisDeviceName(val name: String) : PlanBillingAction
    data object ConfirmUseThisDevice : PlanBillingAction
    data object CancelUseThisDevice : PlanBillingAction
    data object NotNow : PlanBillingAction
}
