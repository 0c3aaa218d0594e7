// Stands in for the maker's backend-services library (com.misanor.backendservices): the kinds of API errors.
package com.misanor.backendservices.common.api

sealed class ErrorType {
    /** The device has no connection, or the server could not be reached. */
    object NoConnectionError : ErrorType()

    /** The server answered with an error status. */
    class HttpError(val code: Int) : ErrorType()

    /** Any other failure (a bad answer, a parse error). */
    object UnknownError : ErrorType()
}
