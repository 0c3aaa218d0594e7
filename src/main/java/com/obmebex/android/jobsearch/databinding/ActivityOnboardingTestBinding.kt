/*
 * Gives typed access to the root and the container frame of activity_onboarding_test.
 */
package com.obmebex.android.jobsearch.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import com.obmebex.android.jobsearch.R

/** View binding of `activity_onboarding_test` (Gradle's generated class, written by hand). */
class ActivityOnboardingTestBinding private constructor(val root: FrameLayout, val container: FrameLayout) {
    companion object {
        /**
         * Inflates with no parent, so layout_ attributes on the XML root are dropped until the
         * caller adds the view to a parent.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityOnboardingTestBinding =
            bind(inflater.inflate(R.layout.activity_onboarding_test, null, false))

        /**
         * The view must be a FrameLayout, or the cast throws.
         */
        @JvmStatic
        fun bind(view: View): ActivityOnboardingTestBinding =
            ActivityOnboardingTestBinding(view as FrameLayout, view.findViewById(R.id.container))
    }
}
