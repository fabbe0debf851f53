/*
 * Defines a single plan and billing notice kind, SIGNED_OUT, as an enum constant.
 */
package com.dordatro.desktop.features.settings

internal enum class PlanBillingNotice {
    SIGNED_OUT,
}
