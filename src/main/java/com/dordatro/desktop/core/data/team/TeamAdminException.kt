package com.dordatro.desktop.core.data.team

/** Failure of a team administration call, identified by [code]. */
internal class TeamAdminException(
    val code: TeamAdminErrorCode,
    message: String,
    val httpStatus: Int? = null,
    cause: Throwable? = null,
) : Exception(message, cause)
