package com.dranotia.android.domain.model.dr

/**
 * The quality block of an estimate. Neither client fills it, so it is sent as {}.
 */
class Q
