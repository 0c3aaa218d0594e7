package suggestions

import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import com.misanor.autocompleteclient.AutocompleteClient as Autocomplete

/**
 * Autocomplete of one search-form [field]: its queries and recorded picks belong to a session,
 * which [newSession] replaces; after [close] no query is made.
 */
abstract class AutocompleteSession(protected val client: Autocomplete, private val field: String) {
    /**
     * The SupervisorJob keeps one failed record from cancelling the others. Records run on the IO
     * dispatcher, off the caller's thread.
     */
    private val selections = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    protected var sessionId = UUID.randomUUID().toString()
        private set
    /**
     * Nothing sets this back to false, so closing is final.
     */
    protected var closed = false
        private set

    fun recordSelection(query: String, index: Int, selected: String) {
        // Captured before launching, so a newSession before the coroutine runs leaves the pick in
        // its own session.
        val session = sessionId
        selections.launch { client.recordSelection(field, session, query, index, selected) }
    }

    protected fun newSession() {
        sessionId = UUID.randomUUID().toString()
    }

    fun close() {
        closed = true
    }
}
