package com.dranotia.android.domain.usecase.websocket

/**
 * ep-telemetry. Nothing in this version sends telemetry, and the listener routes no ep-telemetry
 * frame, so the service holds nothing yet.
 */
internal class EPTelemetryService
