package com.obmebex.android.jobsearch

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString

/** The texts a person sees under [view]: shown TextViews (buttons too) and the Text of every Compose root. */
fun visibleTexts(view: View): List<String> {
    val out = mutableListOf<String>()
    fun walkNode(n: SemanticsNode) {
        n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        n.children.forEach { walkNode(it) }
    }
    fun walkView(v: View) {
        // isShown needs the view and all its ancestors visible, so a hidden subtree is skipped
        // whole.
        if (!v.isShown) return
        if (v is TextView && v.text.isNotEmpty()) out += v.text.toString()
        // The unmerged tree yields each Text at its own node, so texts are not listed twice.
        if (v is RootForTest) walkNode(v.semanticsOwner.unmergedRootSemanticsNode)
        if (v is ViewGroup) for (i in 0 until v.childCount) walkView(v.getChildAt(i))
    }
    walkView(view)
    return out
}

/** The views of [type] under [view] ([view] included), in layout order (parents before their children). */
fun <T : View> viewsIn(view: View, type: Class<T>): List<T> = (if (type.isInstance(view)) listOf(type.cast(view)!!) else emptyList()) +
    (if (view is ViewGroup) (0 until view.childCount).flatMap { viewsIn(view.getChildAt(it), type) } else emptyList())

/** The views of type [T] under [view] ([view] included), in layout order. */
inline fun <reified T : View> viewsIn(view: View): List<T> = viewsIn(view, T::class.java)

/** The Compose roots under [view] ([view] included), in layout order. */
fun composeRoots(view: View): List<RootForTest> =
    viewsIn<View>(view).filterIsInstance<RootForTest>()

/** Types [value] into the Compose text field labelled [label] under [view], then lets a frame run. */
fun typeText(view: View, label: String, value: String) {
    // Gathers the texts of the node and all its descendants, so a label drawn below the field
    // still matches.
    fun texts(n: SemanticsNode): List<String> = n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap { texts(it) }
    // Depth-first; an outer node with SetText is chosen before its children.
    fun walk(n: SemanticsNode): SemanticsNode? =
        if (n.config.getOrNull(SemanticsActions.SetText) != null && label in texts(n)) n else n.children.firstNotNullOfOrNull { walk(it) }
    // Unmerged tree, so the label is found on the nodes below the field.
    val field = composeRoots(view).firstNotNullOfOrNull { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        ?: throw AssertionError("no text field \"$label\"")
    // Replaces the whole text rather than appending; key and input-method events are bypassed.
    field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
    // idleFrame rather than idle: the new text shows only after a recomposition on a frame.
    idleFrame()
}

/** A main-frame GET of [url] after a tap (no redirect, no headers), as a web view client is asked about it. */
fun webRequest(url: String): WebResourceRequest = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders(): Map<String, String> = emptyMap()
}

/** The parameters of a page's single-file input (no capture, title or file name) accepting [acceptTypes]; its intent is [intent]. */
fun fileChooserParams(vararg acceptTypes: String, intent: () -> Intent = { Intent() }): WebChromeClient.FileChooserParams =
    object : WebChromeClient.FileChooserParams() {
        // MODE_OPEN asks for one existing file.
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf(*acceptTypes)
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = intent()
    }
