package com.dordatro.desktop.core.product

/// Decides whether the debug answer timer is enabled:
/// - the property must be exactly `"true"`;
/// - the environment must allow developer overrides.
public object DebugAnswerTimer {
    public const val FLAG_PROPERTY: String = "dordatro.debug.answerTimer"

    /**
     * The defaults are read on each call. Any flag other than exactly "true", including null,
     * disables it.
     */
    public fun enabledHere(
        flag: String? = System.getProperty(FLAG_PROPERTY),
        environment: BackendEnvironment = BackendEnvironment.current,
    ): Boolean = flag == "true" && environment.allowsDeveloperOverrides
}
