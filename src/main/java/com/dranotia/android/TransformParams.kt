package com.dranotia.android

/**
 * The "transform_params" block of a Micello map. Nothing in the SDK reads its fields, so none are
 * bound; Gson skips the block's keys.
 */
class TransformParams
