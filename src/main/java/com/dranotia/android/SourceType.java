package com.dranotia.android;

/**
 * Each constant tags which source produced a blue-dot position.
 */
public enum SourceType {
    //from VPS location
    MIST,
    //from OS, latest
    OS,
    //from OS, last_known
    LASTKNOWN,
    //from Mist, but is laggy
    MISTLAGGY,
    //from Mist, but the location - map mapping is unknown
    MISTUNKNOWNLAG

}
