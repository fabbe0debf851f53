/*
 * Fixed settings for outgoing reports: a gate that needs both a packaged build and the live
 * channel, plus the host and token a sender would use.
 */
package com.dordatro.desktop.app

/**
 * Where crash, freeze and usage reports go. Only a packaged build on the live channel may send;
 * every other build keeps its reports local.
 */
object ReportingEndpoints {
    /** The EU ingestion host of the report service. */
    private const val HOST = "https://eu.i.posthog.com"

    fun sendingAllowed(packaged: Boolean, live: Boolean): Boolean = packaged && live

    fun host(): String = HOST

    /** No project key ships with this build, so the report service would refuse its reports. */
    fun token(): String = ""
}
