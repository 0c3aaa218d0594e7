/*
 * Robolectric tests of LaunchActivity's start-up. The first follows the launcher Intent from the
 * launch screen and its logo to MainActivity. The second lets the Lottie logo loads finish only
 * after the activity is destroyed. Both point the home-page setting at a fresh StandInServer
 * through HomepagePrefs before the activity is built and stop the server at the end.
 */
package com.obmebex.android.jobsearch

import android.content.Intent
import android.view.View
import androidx.navigation.fragment.NavHostFragment
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieCompositionFactory
import com.airbnb.lottie.LottieTask
import com.obmebex.standin.StandInServer
import java.util.concurrent.Executor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchActivityTest {

    @Test
    fun launcherIntentShowsTheLaunchScreenThenTheWebShell() {
        val server = StandInServer.start()
        val context = RuntimeEnvironment.getApplication()
        HomepagePrefs(context).setMobileHomeOverride(server.baseUrl)
        // Taken from the package manager, so this also checks that the manifest's launcher entry
        // is LaunchActivity.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(LaunchActivity::class.java.name, intent.component!!.className)

        // NEW_TASK mirrors how a launcher starts the app.
        val activity = Robolectric.buildActivity(LaunchActivity::class.java, intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup().get()
        idle()

        val navHost = activity.supportFragmentManager.findFragmentById(R.id.launchNavHost) as NavHostFragment
        assertEquals(R.id.launchScreen, navHost.navController.currentDestination!!.id)
        val logo = activity.findViewById<LottieAnimationView>(R.id.blueLogoIn)
        assertEquals(View.VISIBLE, logo.visibility)

        // when start-up is done, the web shell follows and the launcher finishes
        eventually { assertNotNull(shadowOf(activity).peekNextStartedActivity()) }
        // eventually polled with peekNextStartedActivity, which leaves the Intent queued;
        // nextStartedActivity here takes it.
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
        server.stop()
    }

    @Test
    fun aLogoAnimationThatLoadsAfterTheScreenIsGoneIsDropped() {
        val server = StandInServer.start()
        HomepagePrefs(RuntimeEnvironment.getApplication()).setMobileHomeOverride(server.baseUrl)
        // The real executor is saved and replaced by one that only queues tasks, so no composition
        // load can finish while the activity lives.
        val executor = LottieTask.EXECUTOR
        val loads = mutableListOf<Runnable>()
        LottieTask.EXECUTOR = Executor { loads += it }
        // Clearing the cache forces real loads instead of compositions cached by earlier tests,
        // which the isNotEmpty check relies on.
        LottieCompositionFactory.clearCache(RuntimeEnvironment.getApplication())
        Robolectric.buildActivity(LaunchActivity::class.java).setup().pause().stop().destroy()
        // Restored before the queued loads run, so later code gets the real executor back.
        LottieTask.EXECUTOR = executor
        assertTrue(loads.isNotEmpty())
        loads.forEach { it.run() } // the animations finish loading only now
        // Runs whatever the finished loads posted to the main looper, now aimed at a destroyed
        // screen.
        idle()
        server.stop()
    }
}
