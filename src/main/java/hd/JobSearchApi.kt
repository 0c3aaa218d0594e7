/*
 * Runs the GraphQL job search and turns every outcome into an ApiResult. search() builds
 * JobSearchQuery from the optional filters and posts its JSON body through a Retrofit resolver.
 * The site's country code is passed along with the body. The HTTP status, the GraphQL errors and
 * network failures each map to the result's data, its error, or both.
 */
package hd

import android.content.Context
import bf.SiteConfig
import com.apollographql.apollo.api.Input
import com.obmebex.android.jobsearch.ServerConfig
import com.obmebex.android.jobsearch.backend.graphql.GraphQlRetrofitApiResolver
import com.obmebex.android.jsmbackendservices.nativeapi.ApiError
import com.obmebex.android.jsmbackendservices.nativeapi.ApiResult
import com.obmebex.android.jsmbackendservices.nativeapi.ErrorData
import com.obmebex.android.jsmbackendservices.nativeapi.ErrorType
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import sf.JobSearchQuery
import tf.JobTitleInput
import tf.JobTypeInput
import tf.LocationInput
import tf.OccupationInput
import tf.SalaryInput

/** The GraphQL job search: sends [JobSearchQuery] to the app's API server (its "graphql" endpoint) for the site's country. */
class JobSearchApi(private val context: Context) {

    /**
     * Every filter is optional; a null argument is left out of the query variables instead of
     * being sent as null.
     */
    suspend fun search(
        locationInput: LocationInput?,
        jobTypesInput: List<JobTypeInput>?,
        salaryInput: SalaryInput?,
        jobTitleInput: JobTitleInput?,
        occupationsInput: List<OccupationInput>?,
    ): ApiResult<JobSearchQuery.Data> {
        val query = JobSearchQuery(
            location = Input.fromNullable(locationInput),
            jobTypes = Input.fromNullable(jobTypesInput),
            salary = Input.fromNullable(salaryInput),
            jobTitle = Input.fromNullable(jobTitleInput),
            occupations = Input.fromNullable(occupationsInput),
        )
        // The Retrofit call is made with the blocking execute(), so the work is moved to the IO
        // dispatcher.
        return withContext(Dispatchers.IO) {
            try {
                val body = query.composeRequestBody().toRequestBody("application/json".toMediaType())
                val response = resolver().post(SiteConfig.current.countryCode, body).execute()
                val responseBody = response.body()
                // A non-2xx status or a missing body gives no data, with an error that names the
                // status code; for example, 503 gives "job search answered 503".
                if (!response.isSuccessful || responseBody == null) {
                    ApiResult(error = ApiError(ErrorType.OTHER_ERR, "job search answered ${response.code()}"))
                } else {
                    // use closes the response body once parsing is done, whether or not parsing
                    // succeeds.
                    val parsed = responseBody.use { query.parse(it.source()) }
                    val errors = parsed.errors.orEmpty()
                    if (errors.isEmpty()) {
                        ApiResult(parsed.data)
                    } else {
                        // On GraphQL errors, any partial data is kept. The first error's message
                        // becomes the main message, and each error adds an entry coded by its
                        // "code" attribute, or "GRAPHQL" when it has none.
                        ApiResult(parsed.data, ApiError(ErrorType.OTHER_ERR, errors.first().message,
                            errors.map { ErrorData(it.customAttributes["code"]?.toString() ?: "GRAPHQL", it.message) }))
                    }
                }
            } catch (e: IOException) {
                // Only IOException is caught here; any other exception leaves search() to the
                // caller.
                ApiResult(error = ApiError(ErrorType.NETWORK_ERR, e.message, exception = e))
            }
        }
    }

    /**
     * A new resolver is built from ServerConfig on every call.
     */
    private fun resolver(): GraphQlRetrofitApiResolver = ServerConfig(context).retrofit().create(GraphQlRetrofitApiResolver::class.java)
}
