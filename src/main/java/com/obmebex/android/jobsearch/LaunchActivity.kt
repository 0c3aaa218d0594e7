package com.obmebex.android.jobsearch

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.misanor.backendservices.common.api.ApiError
import com.misanor.backendservices.common.api.ErrorType
import com.obmebex.android.common.network.NetworkUtils
import com.obmebex.android.jobsearch.error.DisplayErrorActivity
import com.obmebex.android.jobsearch.launch.LaunchViewModel
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import org.koin.androidx.viewmodel.ext.android.viewModel

/** The launcher: hosts the app's native screens (nav graph `R.xml.nav_graph`), starting with the launch animation; when start-up is done it opens MainActivity. */
class LaunchActivity : AppCompatActivity() {
    private val launchViewModel: LaunchViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launch)
        // Only on a fresh create; after recreation the view model's start-up has already been
        // started, so it is not started a second time.
        if (savedInstanceState == null) launchViewModel.startUp()
        // once start-up is done, the web shell takes over
        launchViewModel.startUpDone().observe(this) { done ->
            if (done) {
                // Finishing takes the launch screen off the back stack, so Back from MainActivity
                // does not return to it.
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            }
        }
        // a failed start-up shows the error screen, whose Retry starts the app again
        launchViewModel.startUpFailure().observe(this) { failure ->
            if (failure != null) {
                // A DNS, connect or timeout failure, or no connection at all, counts as offline;
                // every other failure is an unknown error.
                val offline = failure is UnknownHostException || failure is ConnectException ||
                    failure is SocketTimeoutException || !NetworkUtils.isConnected(this)
                val type = if (offline) ErrorType.NoConnectionError else ErrorType.UnknownError
                startActivity(DisplayErrorActivity.createIntent(this, ApiError(type, failure), true, "launch"))
                finish()
            }
        }
    }
}
