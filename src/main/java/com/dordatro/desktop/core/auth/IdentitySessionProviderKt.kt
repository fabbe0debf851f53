@file:JvmName("IdentitySessionProviderKt")

package com.dordatro.desktop.core.auth

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Identity flow that always holds `null`; default for [IdentitySessionProvider.identity].
 */
internal val NO_ACCOUNT_IDENTITY: StateFlow<AccountIdentity?> =
    MutableStateFlow<AccountIdentity?>(null).asStateFlow()
