/*
 * Debug activity that inflates its view binding and shows an OnboardingFragment, created with
 * newInstance(true), in the container view.
 */
package com.obmebex.android.jobsearch.onboarding.debug

import android.os.Bundle
import com.obmebex.android.jobsearch.BaseActivity
import com.obmebex.android.jobsearch.R
import com.obmebex.android.jobsearch.onboarding.OnboardingFragment
import com.obmebex.android.jobsearch.databinding.ActivityOnboardingTestBinding

class OnboardingTestActivity : BaseActivity() {
    private lateinit var binding: ActivityOnboardingTestBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityOnboardingTestBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // This runs only on first creation, because after a configuration change the fragment
        // manager restores the existing fragment and replacing it again would add a duplicate back
        // stack entry.
        if (savedInstanceState == null) {
            supportFragmentManager
                    .beginTransaction()
                    .replace(
                            R.id.container,
                            OnboardingFragment.newInstance(true)
                    )
                    .addToBackStack(null)
                    .commit()
        }
    }
}
