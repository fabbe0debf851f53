/*
 * Builds the account endpoint from the owner's control-plane URL, which is read again on every
 * call.
 */
package com.dordatro.desktop.app.composition

import com.dordatro.desktop.core.billing.AccountEndpoint

internal class PersonalAccountEndpointLoader(private val owner: AppDependencies) {
    suspend operator fun invoke(): AccountEndpoint = owner.accountEndpoint(owner.controlPlaneUrl())
}
