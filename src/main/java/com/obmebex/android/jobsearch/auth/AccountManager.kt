package com.obmebex.android.jobsearch.auth

import android.app.Activity

/** The signed-in account of an activity's web session. */
class AccountManager(val activity: Activity)
