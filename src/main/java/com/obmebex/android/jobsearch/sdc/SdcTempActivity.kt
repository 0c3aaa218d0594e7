/*
 * Shows the sdc layout with a SearchFormFragment in its container.
 */
package com.obmebex.android.jobsearch.sdc

import android.os.Bundle
import com.obmebex.android.jobsearch.BaseActivity
import com.obmebex.android.jobsearch.R

/**
 * Temporary activity that shows the sdc layout.
 */
class SdcTempActivity : BaseActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_sdc_temp)
    // Added only on first creation; on recreation the fragment manager restores the existing
    // fragment, so adding again would duplicate it.
    if (savedInstanceState == null) {
      supportFragmentManager.beginTransaction().add(R.id.sdcContainer, SearchFormFragment()).commit()
    }
  }
}
