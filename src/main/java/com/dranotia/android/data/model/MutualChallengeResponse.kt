/*
 * One instance is shared by WebsocketPayloadHandler, which writes qc, and OCRA, which writes rc.
 */
package com.dranotia.android.data.model

/**
 * The client's half of the ep-auth mutual challenge-response: qc is the challenge sent in the
 * hello, rc the response OCRA computes for the auth reply once the server is verified.
 */
class MutualChallengeResponse {
    var qc: String = ""
    var rc: String = ""
}
