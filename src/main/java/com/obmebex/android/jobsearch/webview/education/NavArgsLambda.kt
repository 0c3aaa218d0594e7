/*
 * Supplies the fragment's arguments bundle, throwing IllegalStateException when the fragment has
 * none.
 */
package com.obmebex.android.jobsearch.webview.education

import android.os.Bundle
import androidx.fragment.app.Fragment

class NavArgsLambda(
	private val fragment: Fragment,
) : () -> Bundle {
	override fun invoke(): Bundle {
		return fragment.arguments ?: throw IllegalStateException("Fragment $fragment has null arguments")
	}
}
