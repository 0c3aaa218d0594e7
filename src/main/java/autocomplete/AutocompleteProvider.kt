package autocomplete

import com.misanor.autocompleteclient.AutocompleteClient
import suggestions.AutocompleteService

/** Makes the location autocomplete services of the search form. */
object AutocompleteProvider {
    fun getInstance(): AutocompleteProvider = this

    /**
     * Each call makes a new service around AutocompleteClient.getInstance().
     */
    fun createAutocompleteService(): AutocompleteService = AutocompleteService(AutocompleteClient.getInstance())
}
