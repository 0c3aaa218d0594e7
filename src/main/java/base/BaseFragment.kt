package base

import androidx.fragment.app.Fragment

/** Base of the app's native screens (fragments of the LaunchActivity nav graph). */
open class BaseFragment : Fragment()
