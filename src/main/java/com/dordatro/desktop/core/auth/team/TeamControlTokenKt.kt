/*
 * Rejects a control token whose claims name a different organization, sync space or principal than
 * the binding; otherwise returns the same token so the call can be chained.
 */
package com.dordatro.desktop.core.auth.team

fun TeamControlToken.requireBinding(binding: TeamSessionBinding): TeamControlToken {
    // A mismatch in any one of the three fields is enough to throw.
    if (claims.organizationId != binding.organizationId ||
        claims.syncSpaceId != binding.syncSpaceId ||
        claims.principalId != binding.principalId
    ) {
        throw TeamSessionException(
            TeamSessionErrorCode.TOKEN_INVALID,
            "Team control token binding mismatch",
        )
    }
    return this
}
