package com.obmebex.android.jobsearch.sdc

import suggestions.AutocompleteClient
import com.misanor.autocompleteclient.AutocompleteClient as Autocomplete

/** Makes the job-title autocomplete clients of the search form. */
object AutocompleteClientFactory {
    /**
     * Returns this object, so every caller shares the one factory.
     */
    fun getInstance(): AutocompleteClientFactory = this

    /**
     * Each call makes a new wrapper around Autocomplete.getInstance().
     */
    fun create(): AutocompleteClient = AutocompleteClient(Autocomplete.getInstance())
}
