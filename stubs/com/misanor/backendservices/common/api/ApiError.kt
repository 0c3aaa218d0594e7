// Stands in for the maker's backend-services library (com.misanor.backendservices), which is not served:
// the error a failed API call gives, with its type and cause.
package com.misanor.backendservices.common.api

class ApiError(val errorType: ErrorType, val cause: Exception)
