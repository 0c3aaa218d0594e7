package com.obmebex.android.jobsearch

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull

/** The texts a person sees under [view]: shown TextViews (buttons too) and the Text of every Compose root. */
fun visibleTexts(view: View): List<String> {
    val out = mutableListOf<String>()
    fun walkNode(n: SemanticsNode) {
        n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        n.children.forEach { walkNode(it) }
    }
    fun walkView(v: View) {
        if (!v.isShown) return
        if (v is TextView && v.text.isNotEmpty()) out += v.text.toString()
        if (v is RootForTest) walkNode(v.semanticsOwner.unmergedRootSemanticsNode)
        if (v is ViewGroup) for (i in 0 until v.childCount) walkView(v.getChildAt(i))
    }
    walkView(view)
    return out
}
