/*
 * Six error kinds, whose lower-camel names are exactly what name() and toString() print.
 */
package com.dranotia.android

/**
 * The errors the SDK reports through MistEvent.OnError.
 */
enum class ErrorType {
    incorrectOrgId,
    noMistBeacon,
    operationalFileRelated,
    failedToEnroll,
    clientInformationCallbackMissing,
    notConnected
}
