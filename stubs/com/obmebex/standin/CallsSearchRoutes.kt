// Stand-in for the voice test server of the Twilio debug screen (accessToken: a Twilio access token
// with a Voice grant for a new identity; placeCall: starts a call from the test number and answers its
// sid; both are kept), for the app's GraphQL job search (graphql: filters a small list of jobs by the
// query's title, location, job types, salary and occupations) and for the autocomplete server's record
// of picked suggestions (autocomplete/suggestions/selection).
package com.obmebex.standin

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class CallsSearchBackend {
    /** Access tokens issued, by identity. */
    val voiceTokens = ConcurrentHashMap<String, String>()
    /** Sids of the calls placed. */
    val placedCalls = CopyOnWriteArrayList<String>()
    /** Picked suggestions: type, query, index, selected. */
    val selections = CopyOnWriteArrayList<Map<String, String>>()
}

val StandInServer.callsSearch: CallsSearchBackend get() = state { CallsSearchBackend() }

/** The occupation concept (label, suid) of the job titles the autocomplete server knows. */
internal fun occupationConcepts(title: String): String =
    OCCUPATIONS[title]?.let { (label, suid) -> "[{\"label\":\"$label\",\"suid\":\"$suid\"}]" } ?: "[]"

private val OCCUPATIONS = mapOf(
    "Bartender" to ("Food & Beverage" to "occ-food-beverage"), "Barista" to ("Food & Beverage" to "occ-food-beverage"),
    "Cashier" to ("Retail" to "occ-retail"), "Customer Service Representative" to ("Customer Service" to "occ-customer-service"),
    "Data Analyst" to ("Data & Analytics" to "occ-data"), "Delivery Driver" to ("Driving" to "occ-driving"),
    "Nurse" to ("Nursing" to "occ-nursing"), "Registered Nurse" to ("Nursing" to "occ-nursing"),
    "Software Engineer" to ("Software Development" to "occ-software"), "Warehouse Associate" to ("Warehouse" to "occ-warehouse"),
)

private class Job(val key: String, val title: String, val company: String, val location: String, val jobType: String, val yearlySalary: Int) {
    val occupation get() = OCCUPATIONS[title]?.second
}

private val JOBS = listOf(
    Job("j1", "Bartender", "Acme Bistro", "Seattle, WA", "PART_TIME", 38000),
    Job("j2", "Barista", "Acme Coffee", "Seattle, WA", "PART_TIME", 35000),
    Job("j3", "Cashier", "Acme Wholesale", "Bellevue, WA", "FULL_TIME", 42000),
    Job("j4", "Registered Nurse", "Acme Health", "Portland, OR", "FULL_TIME", 98000),
    Job("j5", "Software Engineer", "Acme Retail", "Seattle, WA", "FULL_TIME", 150000),
    Job("j6", "Data Analyst", "Acme Analytics", "Austin, TX", "CONTRACT", 85000),
    Job("j7", "Delivery Driver", "Acme Pharmacy", "Seattle, WA", "TEMPORARY", 41000),
    Job("j8", "Warehouse Associate", "Acme Wholesale", "Newark, NJ", "FULL_TIME", 40000),
    Job("j9", "Customer Service Representative", "Acme Support", "New York, NY", "FULL_TIME", 45000),
    Job("j10", "Software Engineer", "Acme Cloud", "San Francisco, CA", "INTERNSHIP", 60000),
)

private val HOURS_PER = mapOf("HOURLY" to 2080.0, "WEEKLY" to 52.0, "MONTHLY" to 12.0, "YEARLY" to 1.0)

internal fun StandInServer.callsSearchRoutes() {
    route("/accessToken") { _ ->
        val identity = "debug-" + UUID.randomUUID().toString().take(8)
        val token = VipBackend.accessToken(identity, "voice" to JSONObject()
            .put("incoming", JSONObject().put("allow", true))
            .put("outgoing", JSONObject().put("application_sid", "AP-stand-in")))
        callsSearch.voiceTokens[identity] = token
        StandInServer.Answer(200, token, "text/plain")
    }
    route("/placeCall") { _ ->
        val sid = "CA" + UUID.randomUUID().toString().replace("-", "")
        callsSearch.placedCalls.add(sid)
        StandInServer.Answer(200, sid, "text/plain")
    }
    route("/autocomplete/suggestions/selection") { request ->
        val q = formOf(request.query)
        if (q["query"] == null || q["selected"] == null) {
            StandInServer.Answer.error(400, "query and selected are required")
        } else {
            callsSearch.selections.add(q)
            StandInServer.Answer(200, "{}")
        }
    }
    route("/graphql") { request ->
        val body = request.json()
        if (request.method == "POST" && body != null) ctkAaidMapAnswer(body)?.let { return@route it }
        if (request.method != "POST" || body == null || !body.optString("query").contains("jobSearch")) {
            StandInServer.Answer(400, JSONObject().put("errors", JSONArray().put(JSONObject().put("message", "expected a POSTed jobSearch query"))).toString())
        } else {
            jobSearch(body.optJSONObject("variables") ?: JSONObject())
        }
    }
}

/** The answer of the job search: the jobs that match every filter the query gives. */
private fun jobSearch(variables: JSONObject): StandInServer.Answer {
    val found = JOBS.filter { matches(it, variables) }
    val jobs = JSONArray()
    found.forEach { jobs.put(JSONObject().put("key", it.key).put("title", it.title).put("company", it.company).put("location", it.location)) }
    return StandInServer.Answer(200, JSONObject().put("data", JSONObject().put("jobSearch",
        JSONObject().put("totalCount", found.size).put("jobs", jobs))).toString())
}

private fun matches(job: Job, variables: JSONObject): Boolean {
    variables.optJSONObject("jobTitle")?.optString("title")?.takeIf { it.isNotBlank() }?.let { title ->
        if (!job.title.contains(title.trim(), ignoreCase = true)) return false
    }
    variables.optJSONObject("location")?.optString("industryName")?.takeIf { it.isNotBlank() }?.let { place ->
        if (!job.location.startsWith(place.trim(), ignoreCase = true)) return false
    }
    variables.optJSONArray("jobTypes")?.let { types ->
        if ((0 until types.length()).none { types.getJSONObject(it).optString("jobType") == job.jobType }) return false
    }
    variables.optJSONObject("salary")?.let { salary ->
        val per = HOURS_PER[salary.optString("periodType")] ?: 1.0
        if (job.yearlySalary / per < salary.optDouble("min", 0.0)) return false
    }
    variables.optJSONArray("occupations")?.let { occupations ->
        if ((0 until occupations.length()).none { occupations.getJSONObject(it).optJSONObject("subject")?.optString("id") == job.occupation }) return false
    }
    return true
}
