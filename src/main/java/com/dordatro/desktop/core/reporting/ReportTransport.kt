/*
 * Abstracts the network send that ReportShipper awaits for each batch.
 */
package com.dordatro.desktop.core.reporting

/** Sends a batch of queued reports off the machine under one install id. */
interface ReportTransport {
    suspend fun send(reports: List<Report>, distinctId: String): SendOutcome
}
