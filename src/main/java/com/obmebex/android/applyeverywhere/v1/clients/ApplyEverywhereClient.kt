package com.obmebex.android.applyeverywhere.v1.clients

import androidx.annotation.Keep

import com.obmebex.android.applyeverywhere.Env
import com.obmebex.android.applyeverywhere.g_2
import com.obmebex.android.applyeverywhere.r.HeaderInterceptor
import com.obmebex.android.applyeverywhere.r.QueryInterceptor
import com.squareup.moshi.q
import com.squareup.moshi.v.a.b_2

import f.z

import retrofit2.t
import retrofit2.y.b.k

/**
 * Each instance fixes its header and query values when it is built, so a changed shoe, sock or
 * mobtk needs a new client.
 */
@Keep
class ApplyEverywhereClient(
    env: Env,
    shoe: String,
    sock: String,
    mobtk: String?
) {
    /**
     * mobtk may be null and is still put into the query map; both interceptors receive their maps
     * once, here.
     */
    private val httpClient = z.a()
        .a(HeaderInterceptor(mapOf("SHOE" to shoe, "SOCK" to sock)))
        .a(QueryInterceptor(mapOf("mobtk" to mobtk)))
        .b()

    private val moshi =
        q.b_2()
            .c(b_2())
            .d()

    /**
     * Built once from the shared httpClient and moshi above, with the address taken from env; only
     * this property is public.
     */
    val retrofit =
        t.b_2()
            .f(httpClient)
            .a(k.f())
            .a(retrofit2.y.a.a.f(moshi))
            .b(g_2.a.a(env).a())
            .d()
            .b(ApplyEverywhereResolver::class.java)
}
