// Stand-in for the site's install-referral service (m/rpc/adx/referral): answers a posted referral with
// the RF (referral) cookie that carries it.
package com.obmebex.standin

import java.net.URLEncoder

internal fun StandInServer.referralRoutes() {
    route("/m/rpc/adx/referral") { request ->
        val ref = formOf(request.query)["ref"]
        if (request.method != "POST" || ref.isNullOrEmpty()) {
            StandInServer.Answer.error(400, "a POST with a ref is required")
        } else {
            StandInServer.Answer(200, "{}", headers = mapOf("Set-Cookie" to "RF=" + URLEncoder.encode(ref, "UTF-8") + "; Path=/"))
        }
    }
}
