package suggestions

import com.misanor.autocompleteclient.jsonmodels.WhereSuggestion
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import com.misanor.autocompleteclient.AutocompleteClient as Autocomplete

/**
 * Location autocomplete of the search form. Searches belong to a session that [endSession] closes;
 * after [close] no search is made.
 */
class AutocompleteService(private val client: Autocomplete) {
    private val selections = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var sessionId = UUID.randomUUID().toString()
    private var closed = false

    suspend fun search(query: String): Result<List<WhereSuggestion>> {
        if (closed) return Result.failure(IllegalStateException("autocomplete service is closed"))
        return client.whereSuggestions(query, sessionId)
    }

    fun recordSelection(query: String, index: Int, selected: String) {
        val session = sessionId
        selections.launch { client.recordSelection("location", session, query, index, selected) }
    }

    fun endSession() {
        sessionId = UUID.randomUUID().toString()
    }

    fun close() {
        closed = true
    }
}
