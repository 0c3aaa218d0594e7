package com.obmebex.android.jobsearch.auth

import android.app.Activity

/** The site's sign-in ("passport") endpoint an activity signs in with. */
class PassportLineAuth(val activity: Activity, val endpoint: String)
