/*
 * Exception carrying an AccountErrorCode with its message and optional cause.
 */
package com.dordatro.desktop.core.billing

class AccountException(
    val code: AccountErrorCode,
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause)
