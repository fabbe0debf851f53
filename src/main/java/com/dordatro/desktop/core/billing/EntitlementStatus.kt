/*
 * Enumerates seven entitlement states, PENDING through REVOKED, plus an UNKNOWN value.
 */
package com.dordatro.desktop.core.billing

enum class EntitlementStatus { PENDING, ACTIVE, GRACE, EXPIRED, DISABLED, REVOKED, UNKNOWN }
