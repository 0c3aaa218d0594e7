package network

import android.content.Context
import com.obmebex.android.jobsearch.ServerConfig
import okhttp3.OkHttpClient
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

/**
 * The app's shared OkHttp client. Its requests go to the server that the debug environment setting
 * API_SERVER names, when one is set ([ServerConfig.routedUrl]).
 */
object HttpClientProvider : KoinComponent {
    /**
     * Built once, on first use; the routing rule itself is read on every request.
     */
    val okHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .addInterceptor { chain ->
                val request = chain.request()
                val url = ServerConfig(get<Context>()).routedUrl(request.url.toString())
                // Only a changed URL rebuilds the request; headers and body carry over either way.
                chain.proceed(if (url == request.url.toString()) request else request.newBuilder().url(url).build())
            }
            .build()
    }
}
