package com.dranotia.android;

/**
 * Deprecated; each constant tags which source produced a blue-dot position.
 */
@Deprecated
public enum BlueDotSourceType {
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
