package com.dranotia.android

/**
 * The default body is empty, so implementers can ignore any event.
 */
interface IndoorLocationCallback {
    /**
     *  This will be called on every event generated from the SDK.
     *  All the events are handled in this callback.
     *  
     *  @param event
     *  The event generated.
     */

    fun onReceiveEvent(event: MistEvent){ }
}
