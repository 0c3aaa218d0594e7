package com.obmebex.android.graphql.api

import b5.f_2

/**
 * Exception for wrapping a list of GraphQL errors.
 */
class GraphQlErrorsException(private val errors: List<f_2>) :
    Exception(errors.toString())
