/*
 * Exposes personal account resolution as a suspending no-argument function, delegating each call
 * to the shared personalAccount dependency.
 */
package com.dordatro.desktop.app.composition

import com.dordatro.desktop.core.billing.PersonalAccountStatus

/** Resolves the personal account status. */
internal class ResolvePersonalAccount(
    private val dependencies: AppDependencies,
) : suspend () -> PersonalAccountStatus {
    override suspend fun invoke(): PersonalAccountStatus = dependencies.personalAccount.resolve()
}
