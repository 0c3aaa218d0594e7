package com.obmebex.android.jobsearch.home

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.obmebex.android.jobsearch.R

/** State of the home screen: its placeholder text. */
class HomeViewModel(application: Application) : AndroidViewModel(application) {

    /** What the home screen shows while it has no content of its own. */
    class Placeholder(private val displayText: String) {
        fun getDisplayText(): String = displayText
    }

    /**
     * The text is read from resources once, when the view model is created. A later locale change
     * does not update it.
     */
    private val placeholder = MutableLiveData(Placeholder(application.getString(R.string.home_placeholder)))

    fun getPlaceholderLiveData(): LiveData<Placeholder> = placeholder
}
