/*
 * Lists the reasons a route eligibility check can give for denial.
 */
package com.dordatro.desktop.core.billing

enum class RouteEligibilityDenial { PLAN_REQUIRED, PLAN_ENDED, TRIAL_ENDED, ENTITLEMENT_REVOKED, DEVICE_NOT_REGISTERED, DEVICE_REVOKED, UNKNOWN }
