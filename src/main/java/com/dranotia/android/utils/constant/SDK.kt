/*
 * Pairs each constant with a fixed string read through value, so callers refer to keys and
 * settings by constant name.
 */
package com.dranotia.android.utils.constant

enum class SDK(val value: String) {
    SHARED_PREFERENCE_KEY("mist-core-sdk"),
    CLIENT_UUID_KEY("mist-uuid"),
    STAGING_PASSWORD_MIDDLE_CONSTANT("<STAGING_PASSWORD_PART>"),
    STAGING_PASSWORD_KEY("StagingKSConfiguration"),
    MIST_INTERNAL_APP_KEY("MistInternalAppSetting"),
    MIST_INTERNAL_APP_PASSWORD("<INTERNAL_APP_PASSWORD>"),
    REFRESH_TRIGGER_KEY("refresh_trigger")
}
