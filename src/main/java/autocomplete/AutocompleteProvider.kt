package autocomplete

import com.misanor.autocompleteclient.AutocompleteClient
import suggestions.AutocompleteService

/** Makes the location autocomplete services of the search form. */
class AutocompleteProvider private constructor() {
    fun createAutocompleteService(): AutocompleteService = AutocompleteService(AutocompleteClient.getInstance())

    companion object {
        private val instance = AutocompleteProvider()

        @JvmStatic
        fun getInstance(): AutocompleteProvider = instance
    }
}
