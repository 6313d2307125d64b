package com.dranotia.android.domain.model.location

/**
 * The reply's covariance block. Nothing in the SDK reads its fields, so none are bound; Gson skips
 * the block's keys.
 */
class Cov
