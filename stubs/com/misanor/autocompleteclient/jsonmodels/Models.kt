// Stand-in for the JSON models of the maker's autocomplete client library (com.misanor.autocompleteclient),
// which no registry serves.
package com.misanor.autocompleteclient.jsonmodels

/** A place a coordinate lies in. */
data class Location(val city: String?, val region: String?, val country: String?)

/** An occupation concept a job-title suggestion belongs to. */
data class Concept(val label: String, val suid: String)

/** A job-title ("what") suggestion with its occupation concepts. */
data class WhatSuggestion(val suggestion: String, val payload: Payload) {
    data class Payload(val concepts: List<Concept>)
}

/** A location ("where") suggestion. */
data class WhereSuggestion(val title: String)
