/*
 * Immutable record sent to a Tracer. Session, category, event and status are required, and
 * timestamp defaults to when the object is created.
 */
package io.talbevo.sdk.core.analytics

import io.talbevo.sdk.core.domain.model.DocumentType

import java.util.Date

data class Trace(
    val sessionId: String,
    val category: TraceCategory,
    val event: TraceEvent,
    val status: TraceStatus,

    val page: TracePage? = null,
    val statusCode: TraceStatusCode? = null,
    val statusMessage: String? = null,
    val documentType: DocumentType? = null,

    val timestamp: Date = Date()
)
