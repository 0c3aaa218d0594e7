package apiresolver

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call

/** A GraphQL endpoint: posts a request body with the API key, country, locale and ad-format headers. */
interface ApiResolver {
    /**
     * Returns a Retrofit Call that sends nothing until it is executed or enqueued.
     */
    fun post(apiKey: String, co: String, locale: String, adFormat: String, body: RequestBody): Call<ResponseBody>
}
