/*
 * Defines a closed set of ten device notice kinds that callers can match exhaustively.
 */
package com.dordatro.desktop.features.settings

enum class DeviceNotice {
    MOVED,
    NOT_REPLACEABLE,
    NO_FREE_PLACE,
    MOVE_LIMIT,
    REMOVED,
    OTHER_ACCOUNT,
    NEEDS_PLAN,
    SIGN_IN_AGAIN,
    NETWORK,
    GENERIC,
}
