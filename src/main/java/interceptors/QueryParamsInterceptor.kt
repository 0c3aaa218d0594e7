package interceptors

import okhttp3.Interceptor
import okhttp3.Response

/** Adds the given query parameters to every request's URL; a null value sends the name alone. */
class QueryParamsInterceptor(private val params: Map<String, String?>) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val url = request.url.newBuilder()
        // addQueryParameter appends and percent-encodes, so a name already in the URL is sent
        // twice.
        params.forEach { (name, value) -> url.addQueryParameter(name, value) }
        return chain.proceed(request.newBuilder().url(url.build()).build())
    }
}
