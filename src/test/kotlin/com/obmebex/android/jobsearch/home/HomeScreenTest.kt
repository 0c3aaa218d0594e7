/*
 * Opens the home destination of LaunchActivity with a StandInServer behind it and follows it to
 * the passport screen. The first test checks the placeholder text, the navigation, the WebView's
 * first URL and JavaScript setting, and that a stop and start keep a page the user moved to. The
 * second sets the PassportViewModel's cookie LiveData twice and records flush calls, showing that
 * each emitted value is flushed in order.
 */
package com.obmebex.android.jobsearch.home

import android.webkit.RoboCookieManager
import android.webkit.WebView
import android.widget.Button
import androidx.lifecycle.MutableLiveData
import com.obmebex.android.jobsearch.R
import com.obmebex.android.jobsearch.error.startStandIn
import com.obmebex.android.jobsearch.idle
import com.obmebex.android.jobsearch.visibleTexts
import com.obmebex.android.jsmappservices.data.SharedCookiesDao
import com.obmebex.android.jsmappservices.passport.PassportViewModel
import com.obmebex.standin.StandInServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    private lateinit var server: StandInServer

    /**
     * A fresh server for each test, with the app's hosts aimed at it.
     */
    @Before fun setUp() { server = startStandIn(RuntimeEnvironment.getApplication()) }
    @After fun tearDown() = server.stop()

    @Test
    fun homeShowsThePlaceholderAndItsButtonOpensTheSignInPage() {
        val launch = LaunchNav().open(R.id.homeScreen)
        assertTrue(visibleTexts(launch.activity.window.decorView).contains("Welcome to Job Search"))

        launch.activity.findViewById<Button>(R.id.passportScreenButton).performClick()
        idle()
        // The button navigates the same NavController, so its current destination becomes the
        // passport screen.
        assertEquals(R.id.passportScreen, launch.nav.currentDestination!!.id)
        val web = launch.activity.findViewById<WebView>(R.id.passportWebView)
        assertEquals("https://www.google.com", shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled)
        web.loadUrl("https://www.google.com/search?q=nurse") // the user moves on; a restart keeps that page
        // A full pause, stop, start and resume cycle must not reload the start URL over the page
        // the user reached.
        launch.controller.pause().stop().start().resume()
        assertEquals("https://www.google.com/search?q=nurse", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun thePassportScreenFlushesTheCookiesOnEachEmission() {
        val launch = LaunchNav().open(R.id.homeScreen).open(R.id.passportScreen)
        val flushes = mutableListOf<String>()
        // A cookie manager that only records its name on each flush, so flush order can be
        // asserted.
        class Counting(val name: String) : RoboCookieManager() { override fun flush() { flushes += name } }
        @Suppress("UNCHECKED_CAST")
        val cookies = launch.activity.getViewModel<PassportViewModel>().sharedCookiesDao as MutableLiveData<SharedCookiesDao>
        cookies.value = SharedCookiesDao(Counting("first"))
        cookies.value = SharedCookiesDao(Counting("second"))
        // Each assignment reaches the screen's observer, which flushes the cookie manager of that
        // value, first then second.
        assertEquals(listOf("first", "second"), flushes)
    }
}
