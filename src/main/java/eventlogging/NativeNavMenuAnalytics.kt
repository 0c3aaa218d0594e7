package eventlogging

import com.misanor.eventlogger.slog.SlogEvent
import com.misanor.eventlogger.slog.SlogEventLogger

/** The events of the native navigation menu: its screen view and a tap on one of its items (by key). */
class NativeNavMenuAnalytics {
    /**
     * Each method returns the built event; this class holds no other state.
     */
    private val events = SlogEventLogger()

    fun screenView(screen: String): SlogEvent = events.impressionScreenView(screen)

    fun menuClick(screen: String, key: String): SlogEvent = events.interactionTapOption(screen, key)
}
