package com.obmebex.android.jobsearch

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.obmebex.android.jobsearch.launch.LaunchViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

/** The launcher: hosts the app's native screens (nav graph `R.xml.nav_graph`), starting with the launch animation; when start-up is done it opens MainActivity. */
class LaunchActivity : AppCompatActivity() {
    private val launchViewModel: LaunchViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launch)
        if (savedInstanceState == null) launchViewModel.startUp()
        // once start-up is done, the web shell takes over
        launchViewModel.startUpDone().observe(this) { done ->
            if (done) {
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            }
        }
    }
}
