package logging

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/** The in-memory log of the debug screens: every [write] adds a line, [logs] holds the whole text. */
object Log {
    private val text = StringBuilder()
    private val mutableLogs = MutableLiveData<String>()
    val logs: LiveData<String> get() = mutableLogs

    /** Safe from any thread (OkHttp callbacks write from their own threads). */
    fun write(line: String) {
        // The snapshot is taken inside the lock, so each posted text holds every earlier line.
        val all = synchronized(text) {
            text.append(line).append('\n')
            text.toString()
        }
        // postValue can drop intermediate values, but the last posted one holds the whole text.
        mutableLogs.postValue(all)
    }
}
