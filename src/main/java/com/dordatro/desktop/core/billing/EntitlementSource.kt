/*
 * Enumerates five entitlement sources, including PENDING, TRIAL and UNKNOWN values.
 */
package com.dordatro.desktop.core.billing

enum class EntitlementSource { PENDING, TRIAL, DODO, LICENSE, UNKNOWN }
