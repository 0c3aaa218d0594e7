package audio

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import com.obmebex.android.jobsearch.R

/**
 * Rings for one incoming call: the ringtone loops in a single SoundPool stream until [stopRinging].
 * The sound loads asynchronously, so a ring asked for before it is loaded starts once it is.
 */
class SingleCallSoundPool(context: Context) {
    private val soundPool: SoundPool = SoundPool.Builder()
        .setMaxStreams(1)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        )
        .build()
    private val ringtoneId: Int = soundPool.load(context, R.raw.incoming, 1)
    private var loaded = false
    private var ringWhenLoaded = false
    private var streamId = 0

    init {
        // Status 0 means the sample loaded. A failed load leaves loaded false, so a pending ring
        // never starts.
        soundPool.setOnLoadCompleteListener { _, sampleId, status ->
            if (sampleId == ringtoneId && status == 0) {
                loaded = true
                if (ringWhenLoaded) play()
            }
        }
    }

    fun startRinging() {
        // A nonzero stream id means it is already ringing, so a repeated start does nothing.
        if (streamId != 0) return
        if (loaded) play() else ringWhenLoaded = true
    }

    fun stopRinging() {
        // Cancels a ring still waiting for the load, so it cannot start afterwards.
        ringWhenLoaded = false
        if (streamId != 0) {
            soundPool.stop(streamId)
            streamId = 0
        }
    }

    fun release() {
        stopRinging()
        soundPool.release()
    }

    private fun play() {
        ringWhenLoaded = false
        // Loop -1 repeats until stopped. A failed play returns 0, which leaves a later start free
        // to try again.
        streamId = soundPool.play(ringtoneId, 1f, 1f, 1, -1, 1f)
    }
}
