package com.dranotia.android.external.model

/**
 * A client message from the cloud that is neither a zone nor a virtual-beacon event: its "type"
 * and its "message" as JSON text.
 */
data class MistMessage(val type: String?, val message: String?)
