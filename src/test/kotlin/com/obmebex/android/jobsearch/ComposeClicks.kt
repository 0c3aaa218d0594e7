package com.obmebex.android.jobsearch

import android.app.Activity
import android.view.View
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull

/**
 * Clicks the clickable Compose node under [view] (a button, a clickable text) whose texts include [text], then lets
 * the main looper run. A button's texts are merged into its node, so the node of the button itself is clicked.
 */
fun clickText(view: View, text: String) {
    // Depth-first, first match wins; the node must both carry the text and have a click action.
    fun walk(n: SemanticsNode): SemanticsNode? =
        if (n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true && n.config.getOrNull(SemanticsActions.OnClick) != null) n
        else n.children.firstNotNullOfOrNull { walk(it) }
    // Searches the merged tree, so a text inside a button counts as the button's own and the
    // button node is found.
    val node = composeRoots(view).firstNotNullOfOrNull { walk(it.semanticsOwner.rootSemanticsNode) }
        ?: throw AssertionError("no button \"$text\" in ${visibleTexts(view)}")
    // The action is invoked directly, without hit-testing, so a covered or zero-size button is
    // still clicked.
    node.config[SemanticsActions.OnClick].action!!.invoke()
    idle()
}

/** Clicks the Compose button showing [text] in the window of [activity] (see the other clickText). */
fun clickText(activity: Activity, text: String) = clickText(activity.window.decorView, text)
