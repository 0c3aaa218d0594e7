package com.obmebex.android.jobsearch

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Shadows.shadowOf

/** Clicks the clickable Compose node under [view] (a button) whose texts include [text], then lets the main looper run. */
fun clickText(view: View, text: String) {
    fun walk(n: SemanticsNode): SemanticsNode? =
        if (n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true && n.config.getOrNull(SemanticsActions.OnClick) != null) n
        else n.children.firstNotNullOfOrNull { walk(it) }
    fun find(v: View): SemanticsNode? {
        if (v is RootForTest) walk(v.semanticsOwner.rootSemanticsNode)?.let { return it }
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i))?.let { return it }
        return null
    }
    val node = find(view) ?: throw AssertionError("no button \"$text\" in ${visibleTexts(view)}")
    node.config[SemanticsActions.OnClick].action!!.invoke()
    shadowOf(Looper.getMainLooper()).idle()
}
