package com.obmebex.android.applyeverywhere.v2

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import java.io.IOException

/** Parses the page's JSON leniently; null where it is malformed or does not fit the type. */
fun <T> JsonAdapter<T>.fromJsonOrNull(json: String): T? =
    try {
        // Lenient parsing accepts loose JSON. Malformed text, a type mismatch, or a JSON null all
        // give null.
        lenient().fromJson(json)
    } catch (e: IOException) {
        null
    } catch (e: JsonDataException) {
        null
    }
