package com.obmebex.android.applyeverywhere.v1.webview

import com.obmebex.android.applyeverywhere.v2.fromJsonOrNull
import com.squareup.moshi.JsonAdapter

/** Parses the page's JSON leniently; null where it is malformed or does not fit the type. */
fun <T> parseJson(adapter: JsonAdapter<T>, json: String): T? = adapter.fromJsonOrNull(json)
