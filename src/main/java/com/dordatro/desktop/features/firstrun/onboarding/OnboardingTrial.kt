package com.dordatro.desktop.features.firstrun.onboarding

/**
 * Where signing in and starting the trial has got to.
 */
enum class OnboardingTrial {
    /** Nothing in flight yet. */
    Offered,

    /** Signing in. */
    SigningIn,

    /** The trial is being started. */
    Starting,

    /** The trial has started. */
    Started,

    /** Signing in failed. */
    SignInFailed,

    /** We could not reach the server. */
    Offline,

    /** Signed in, but a plan is needed. */
    NeedsPlan,

    /** Signed in, but the device has no place. */
    DeviceHasNoPlace;

    /**
     * True while signing in or starting. SignInFailed and Offline are neither running nor settled,
     * so callers must handle them separately from both.
     */
    val running: Boolean get() = this == SigningIn || this == Starting

    /** True once there is nothing left to wait for. */
    val settled: Boolean get() = this == Started || this == NeedsPlan || this == DeviceHasNoPlace
}
