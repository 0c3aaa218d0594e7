/*
 * OkHttp interceptor that sets each configured header on every outgoing request before passing it
 * on.
 */
package interceptors

import okhttp3.Interceptor
import okhttp3.Response

/** Sends the given headers with every request. */
class HeaderInterceptor(private val headers: Map<String, String>) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val builder = chain.request().newBuilder()
        // header() replaces any value the request already has under that name, so the configured
        // value wins.
        headers.forEach { (name, value) -> builder.header(name, value) }
        return chain.proceed(builder.build())
    }
}
