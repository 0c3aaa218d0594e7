package com.obmebex.android.jobsearch.home

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.obmebex.android.jobsearch.LaunchActivity
import com.obmebex.android.jobsearch.R
import com.obmebex.android.jobsearch.idle
import org.robolectric.Robolectric

/** LaunchActivity as the launcher starts it, with its nav host; screens are reached through their destinations. */
class LaunchNav {
    /**
     * setup() runs the activity through create, start and resume, so the nav host fragment exists
     * before it is looked up.
     */
    val controller = Robolectric.buildActivity(LaunchActivity::class.java).setup()
    val activity: LaunchActivity = controller.get()
    private val host = activity.supportFragmentManager.findFragmentById(R.id.launchNavHost) as NavHostFragment
    val nav: NavController get() = host.navController

    /**
     * Lets the start destination and its fragment commit before any test navigates.
     */
    init { idle() }

    fun open(destination: Int, args: Bundle? = null): LaunchNav = apply {
        nav.navigate(destination, args)
        idle()
    }

    /** The fragment shown by the nav host (a dialog destination included). */
    val current: Fragment get() = host.childFragmentManager.fragments.last()

    /**
     * Idles first so pending transactions are committed. It then searches the activity's
     * fragments, the nav host's fragments and one level of their children by tag, and gives null
     * when none matches.
     */
    fun <T : Fragment> shown(tag: String): T? {
        idle()
        @Suppress("UNCHECKED_CAST")
        return (activity.supportFragmentManager.fragments + host.childFragmentManager.fragments)
            .flatMap { listOf(it) + it.childFragmentManager.fragments }
            .firstOrNull { it.tag == tag } as T?
    }
}
