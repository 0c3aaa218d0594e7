package interceptors

import okhttp3.Interceptor
import okhttp3.Response

/** Sends the given cookies (name to value) with every request, after any the request already has. */
class CookieInterceptor(private val cookies: Map<String, String>) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val ours = cookies.entries.joinToString("; ") { "${it.key}=${it.value}" }
        // The request's own cookies come first; a name in both is sent twice, once from each.
        val cookie = request.header("Cookie")?.let { "$it; $ours" } ?: ours
        return chain.proceed(request.newBuilder().header("Cookie", cookie).build())
    }
}
