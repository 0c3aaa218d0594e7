package com.obmebex.android.graphql.api

import com.apollographql.apollo.api.Error

/**
 * Exception for wrapping a list of GraphQL errors.
 */
class GraphQlErrorsException(private val errors: List<Error>) :
    Exception(errors.toString())
