package network

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import settings.Settings.DebugSettings

/**
 * The app's shared OkHttp client. A developer can point a host at another server with the debug
 * setting "host.<name>" (a base URL such as "http://127.0.0.1:8080").
 */
object HttpClientProvider : KoinComponent {
    val okHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .addInterceptor { chain ->
                val request = chain.request()
                val target = get<DebugSettings>().get("host.${request.url.host}")?.toHttpUrl()
                if (target == null) {
                    chain.proceed(request)
                } else {
                    val url = request.url.newBuilder().scheme(target.scheme).host(target.host).port(target.port).build()
                    chain.proceed(request.newBuilder().url(url).build())
                }
            }
            .build()
    }
}
