package com.obmebex.android.jobsearch.launch

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieCompositionFactory
import com.obmebex.android.jobsearch.IndeedLogger as Logger
import com.obmebex.android.jobsearch.R
import org.koin.androidx.viewmodel.ext.android.getSharedViewModel

/**
 * LaunchFragment shows the launch animation.
 */
class LaunchScreenFragment : Fragment() {
    private lateinit var launchViewModel: LaunchViewModel

    /**
     * inLogoAnimationListener is the [Animator.AnimatorListener] for the "blue_in_logo" animation. When that
     * animation ends and the [launchViewModel] says the animation should continue, the "blue_out_logo" animation
     * is shown and played and the "blue_in_logo" is hidden.
     */
    private val inLogoAnimationListener = object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator?) {
            // The two listeners form a loop: in ends, out plays, out ends, in plays. This check is
            // the only place the loop stops, so shouldContinueAnimation returning false leaves
            // blueLogoIn showing its last frame.
            if (launchViewModel.shouldContinueAnimation()) {
                // Set blue_out_logo animation to be visible
                requireView().findViewById<LottieAnimationView>(R.id.blueLogoOut).apply {
                    visibility = View.VISIBLE
                }
                // The out view is made visible before it plays so that nothing blank shows between
                // the two animations; blueLogoIn is hidden only after that.
                requireView().findViewById<LottieAnimationView>(R.id.blueLogoOut).playAnimation()

                // Hide blue_in_logo animation
                requireView().findViewById<LottieAnimationView>(R.id.blueLogoIn).apply {
                    visibility = View.INVISIBLE
                }
            }
        }
    }

    /**
     * outLogoAnimationListener is the [Animator.AnimatorListener] for the "blue_out_logo" animation. When that
     * animation ends, the "blue_in_logo" is shown and played again and the "blue_out_logo" is hidden.
     */
    private val outLogoAnimationListener = object : AnimatorListenerAdapter() {
        // There is no continue check here, so each time the out animation ends, the in animation
        // always plays again.
        override fun onAnimationEnd(animation: Animator?) {
            // Show blue_in_logo animation
            requireView().findViewById<LottieAnimationView>(R.id.blueLogoIn).apply {
                visibility = View.VISIBLE
            }
            requireView().findViewById<LottieAnimationView>(R.id.blueLogoIn).playAnimation()

            // Hide blue_out_logo animation
            requireView().findViewById<LottieAnimationView>(R.id.blueLogoOut).apply {
                visibility = View.INVISIBLE
            }
        }
    }

    /**
     * The compositions load asynchronously; one that finishes after the view is gone is dropped.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Try to set the composition for the "blue_in_logo" lottie animation
        LottieCompositionFactory.fromAsset(context, "blue_in_logo.json")
                .addListener { composition ->
                    view?.findViewById<LottieAnimationView>(R.id.blueLogoIn)?.apply {
                        setComposition(composition)
                    }
                }
                .addFailureListener { e ->
                    Logger.shared.error("LaunchScreenFragment", "Error loading Lottie animation from blue_in_logo.json", false, e)
                    // If blue_in_logo fails to load, this jumps straight to the out animation,
                    // still only when shouldContinueAnimation allows it.
                    inLogoAnimationListener.onAnimationEnd(null)
                }

        // Try to set the composition for the "blue_out_logo" lottie animation
        LottieCompositionFactory.fromAsset(context, "blue_out_logo.json")
                .addListener { composition ->
                    view?.findViewById<LottieAnimationView>(R.id.blueLogoOut)?.apply {
                        setComposition(composition)
                    }
                }.addFailureListener { e ->
                    Logger.shared.error("LaunchScreenFragment", "Error loading Lottie animation from blue_out_logo.json", false, e)
                    // If blue_out_logo fails to load, this starts blue_in_logo again, so the loop
                    // keeps going with the in animation alone.
                    outLogoAnimationListener.onAnimationEnd(null)
                }
    }

    /**
     * Lifecycle methods
     */
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_launch_screen, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // place holder for base lifecycle method
    }

    /**
     * The listeners are added in onStart, each after removing the copy of an earlier start, so a
     * restart leaves one of each. launchViewModel is assigned here and is used by
     * inLogoAnimationListener, so this block must run before any animation ends.
     */
    override fun onStart() {
        super.onStart()

        /**
         * If the activity is available, then we proceed to:
         *
         * 1. Initialize the [launchViewModel]
         * 2. Attach a listener to the blueIn LottieAnimationView
         * 3. Attach a listener to the blueOut LottieAnimationView
         * 4. Start the blueIn LottieAnimationView
         */
        activity?.let {
            // Get the LaunchViewModel shared with the activity
            launchViewModel = getSharedViewModel()

            // Both listeners are attached before blueLogoIn starts playing so that no end callback
            // is missed.
            requireView().findViewById<LottieAnimationView>(R.id.blueLogoIn).apply {
                removeAnimatorListener(inLogoAnimationListener)
                addAnimatorListener(inLogoAnimationListener)
            }

            requireView().findViewById<LottieAnimationView>(R.id.blueLogoOut).apply {
                removeAnimatorListener(outLogoAnimationListener)
                addAnimatorListener(outLogoAnimationListener)
            }

            requireView().findViewById<LottieAnimationView>(R.id.blueLogoIn).apply {
                playAnimation()
            }
        }
    }
}
