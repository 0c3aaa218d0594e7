package tare

/** What a TARE dialog opens: the default page, a job search (what, where) or a given target. */
sealed class TareRequest {
    /** The page of this request on the site whose mobile home page is [mobileHome] (ends with "/"). */
    abstract fun url(mobileHome: String): String

    class Default : TareRequest() {
        /**
         * The mobile home page itself, unchanged.
         */
        override fun url(mobileHome: String): String = mobileHome
    }

    class Search(val query: String, val location: String) : TareRequest() {
        /**
         * Uri.encode percent-encodes both terms, so "data analyst" becomes "data%20analyst". The
         * path relies on [mobileHome] ending with "/".
         */
        override fun url(mobileHome: String): String =
            mobileHome + "jobs?q=" + android.net.Uri.encode(query) + "&l=" + android.net.Uri.encode(location)
    }

    class Open(val target: Target) : TareRequest() {
        /**
         * The target URL is used as it is, and [mobileHome] is ignored.
         */
        override fun url(mobileHome: String): String = when (target) {
            is Target.Url -> target.url
        }
    }

    /**
     * Sealed, so the when above needs no else branch.
     */
    sealed class Target {
        class Url(val url: String) : Target()
    }
}
