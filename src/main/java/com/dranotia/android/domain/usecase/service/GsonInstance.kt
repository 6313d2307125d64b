package com.dranotia.android.domain.usecase.service

import com.google.gson.Gson
import com.google.gson.GsonBuilder

/**
 * Gson that writes '=', '<', '>' and '&' as they are (the ep-auth challenge ends in '='), for
 * what the SDK stores.
 */
internal fun gsonDisabledHtmlEscapingInstance(): Gson = GsonBuilder().disableHtmlEscaping().create()
