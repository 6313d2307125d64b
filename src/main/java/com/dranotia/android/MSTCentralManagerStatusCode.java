/*
 * Seven status reasons, each sent with a message through receivedLogMessageForCode, covering
 * connection state, metadata download, traffic and health checks.
 */
package com.dranotia.android;

/**
 * Reason given with each receivedLogMessageForCode call.
 */
public enum MSTCentralManagerStatusCode {
    MSTCentralManagerStatusCodeConnecting,
    MSTCentralManagerStatusCodeConnected,
    MSTCentralManagerStatusCodeDisconnected,
    MSTCentralManagerStatusCodeDownloadingMetaData,
    MSTCentralManagerStatusCodeSentJSON,
    MSTCentralManagerStatusCodeReceivedLE,
    MSTCentralManagerStatusCodeHealthCheck
}
