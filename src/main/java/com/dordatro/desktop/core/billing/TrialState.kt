/*
 * Enumerates the seven states a trial can take, UNKNOWN among them.
 */
package com.dordatro.desktop.core.billing

enum class TrialState { ELIGIBLE, ACTIVE, ENDED, CONVERTED, REVOKED, NOT_ELIGIBLE, UNKNOWN }
