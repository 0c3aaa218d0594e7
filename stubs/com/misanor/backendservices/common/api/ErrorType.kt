// Stands in for the maker's backend-services library (com.misanor.backendservices): the kinds of API errors.
package com.misanor.backendservices.common.api

sealed class ErrorType {
    /** The device has no connection, or the server could not be reached. */
    object NoConnectionError : ErrorType()

    /** Any other failure (an error answer, a bad answer). */
    object UnknownError : ErrorType()
}
