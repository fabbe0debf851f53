/*
 * Wraps the owner's accountKnownPaid query as a callable Boolean check.
 */
package com.dordatro.desktop.app.composition

internal class AccountKnownPaidCheck(private val owner: AppDependencies) {
    operator fun invoke(): Boolean = owner.accountKnownPaid()
}
