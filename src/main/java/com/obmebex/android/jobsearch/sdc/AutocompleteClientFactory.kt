package com.obmebex.android.jobsearch.sdc

import suggestions.AutocompleteClient
import com.misanor.autocompleteclient.AutocompleteClient as Autocomplete

/** Makes the job-title autocomplete clients of the search form. */
class AutocompleteClientFactory private constructor() {
    fun create(): AutocompleteClient = AutocompleteClient(Autocomplete.getInstance())

    companion object {
        private val instance = AutocompleteClientFactory()

        @JvmStatic
        fun getInstance(): AutocompleteClientFactory = instance
    }
}
