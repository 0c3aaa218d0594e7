/*
 * Parses each bridge message on the thread that calls it. Bad payloads and unknown names are
 * rejected at once, and valid commands are posted to the UI thread. Every answer, whether it comes
 * from here or from a BridgeContinuation, is built as a script and evaluated in the web view on
 * the UI thread.
 */
package com.obmebex.android.jsmappservices.bridge

import android.app.Activity
import android.webkit.JavascriptInterface
import android.webkit.WebView
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.json.JSONObject

/**
 * The page's "jsmNativeInterfaceV2" object. The page posts `{"id":…,"name":…,"payload":{…}}`; the
 * payload is decoded into the [Command] registered under the name and handed to [listener] on the
 * main thread ([onCommandReceived] runs first). The answer goes back to the page as
 * `jsmNativeInterfaceV2Callback(id, result, error)`.
 */
class BridgeDispatcher(
    private val activity: Activity,
    private val webView: WebView,
    private val onCommandReceived: () -> Unit,
    private val listener: BridgeCommandListener
) {

    @JavascriptInterface
    fun postMessage(message: String) {
        // Text that is not a JSON object is dropped without any answer, because no id is known to
        // reply to.
        val json = try {
            Json.parseToJsonElement(message).jsonObject
        } catch (e: Exception) {
            return
        }
        // A message without an id is dropped in the same way, while a missing name becomes empty
        // and is later rejected as an unknown command.
        val id = json["id"]?.jsonPrimitive?.content ?: return
        val name = json["name"]?.jsonPrimitive?.content ?: ""
        val continuation = BridgeContinuation(this, id)
        val serializer = COMMANDS[name]
        val command = try {
            // A missing payload is decoded as an empty object, and keys the command does not
            // declare are ignored.
            serializer?.let { JSON.decodeFromJsonElement(it, json["payload"] ?: JsonObject(emptyMap())) }
        } catch (e: Exception) {
            continuation.reject("Invalid payload for $name: ${e.message}")
            return
        }
        if (command == null) {
            continuation.reject("Unknown command: $name")
            return
        }
        activity.runOnUiThread {
            onCommandReceived()
            listener.onCommand(BridgeCommand(id, name, command), continuation)
        }
    }

    internal fun answer(id: String, result: String, error: String) {
        // The id is JSON-quoted but result and error are inserted as raw script, so they must
        // already be valid JSON text. The window check keeps a page that lacks the callback from
        // throwing.
        val script = "window.$CALLBACK && window.$CALLBACK(${quote(id)}, $result, $error)"
        activity.runOnUiThread { webView.evaluateJavascript(script, null) }
    }

    companion object {
        const val CALLBACK = "jsmNativeInterfaceV2Callback"
        private val JSON = Json { ignoreUnknownKeys = true }

        /** The commands the app knows, by name. */
        val COMMANDS: Map<String, KSerializer<out Command>> = mapOf(
            "openEducationPage" to OpenEducationPageCommand.serializer(),
            "postApply" to PostApplyCommand.serializer(),
            "showSearchOverlay" to ShowSearchOverlayCommand.serializer()
        )

        internal fun quote(value: String): String = JSONObject.quote(value)
    }
}
