package suggestions

import com.misanor.autocompleteclient.jsonmodels.WhereSuggestion
import com.misanor.autocompleteclient.AutocompleteClient as Autocomplete

/**
 * Location autocomplete of the search form. Searches belong to a session that [endSession] closes;
 * after [close] no search is made.
 */
class AutocompleteService(client: Autocomplete) : AutocompleteSession(client, "location") {
    /**
     * Once closed, this returns a failure without calling the client. Otherwise the client's
     * Result is returned as is.
     */
    suspend fun search(query: String): Result<List<WhereSuggestion>> {
        if (closed) return Result.failure(IllegalStateException("autocomplete service is closed"))
        return client.whereSuggestions(query, sessionId)
    }

    /**
     * Searches after this carry a fresh session id.
     */
    fun endSession() = newSession()
}
