package suggestions

import com.misanor.autocompleteclient.jsonmodels.WhatSuggestion
import com.misanor.autocompleteclient.AutocompleteClient as Autocomplete

/**
 * Job-title autocomplete of the search form. Queries belong to a session, which a recorded pick
 * closes ([reset] starts the next one); after [close] no query is made.
 */
class AutocompleteClient(client: Autocomplete) : AutocompleteSession(client, "what") {
    /**
     * Once closed, this returns an Error without calling the client. Otherwise the client's result
     * is wrapped as Success or Error.
     */
    suspend fun query(query: String): QueryResult<List<WhatSuggestion>> {
        if (closed) return QueryResult.Error(IllegalStateException("autocomplete client is closed"))
        return client.whatSuggestions(query, sessionId).fold({ QueryResult.Success(it) }, { QueryResult.Error(it) })
    }

    /**
     * Picks recorded before this keep the session they were made in.
     */
    fun reset() = newSession()
}

/** The answer of an autocomplete query: its value or its error. */
sealed class QueryResult<out T> {
    class Success<T>(val value: T) : QueryResult<T>()
    /**
     * Being QueryResult<Nothing>, one Error type fits a result of any T.
     */
    class Error(val error: Throwable) : QueryResult<Nothing>()

    /**
     * Returns the same result, so onSuccess and onError can be chained. Being inline, the block
     * may return from the caller.
     */
    inline fun onSuccess(block: (T) -> Unit): QueryResult<T> {
        if (this is Success) block(value)
        return this
    }

    inline fun onError(block: (Throwable) -> Unit): QueryResult<T> {
        if (this is Error) block(error)
        return this
    }
}
