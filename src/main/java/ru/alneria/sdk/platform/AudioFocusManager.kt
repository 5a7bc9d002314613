/*
 * Requests and abandons system audio focus for spoken navigation guidance, choosing the focus type
 * from a policy value. requestFocus and abandonFocus must alternate; the playing flag turns
 * repeated calls into logged warnings. The duration hint stored at request time tells abandonFocus
 * whether anything was requested. From API 26 a built AudioFocusRequest is kept for release, while
 * older versions use the listener-based calls. Failed or delayed results are only logged.
 */
package ru.alneria.sdk.platform

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build

import ru.alneria.sdk.Logger

class AudioFocusManager(applicationContext: Context) {
    /**
     * True between requestFocus and abandonFocus, even when the policy meant no focus was
     * requested.
     */
    private var playing = false
    /**
     * One of the AUDIO_FOCUS_POLICY_* values; it is read on each requestFocus, so a change affects
     * the next request only.
     */
    private var systemAudioPolicy = AUDIO_FOCUS_POLICY_DUCK
    /**
     * Null means the last requestFocus asked for nothing, so abandonFocus must not release.
     */
    private var audioFocusDurationHint: Int? = null

    private val audioManager : AudioManager =
        applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    // Один и тот же слушатель используется и для запроса, и для отказа от фокуса
    private val audioFocusChangeListener = object : AudioManager.OnAudioFocusChangeListener {
        // Focus changes are ignored; the listener only identifies this client in request and
        // release calls.
        override fun onAudioFocusChange(focusChange: Int) {
        }
    }
    private var audioFocusRequest : AudioFocusRequest? = null

    fun setAudioFocusPolicy(policy: Int) {
        systemAudioPolicy = policy
    }

    fun requestFocus() {
        if (playing) {
            Logger.w("Redundant AudioFocusManager.requestFocus")
            return
        }

        playing = true
        val audioFocusDurationHint = makeAudioFocusDurationHint().also { this.audioFocusDurationHint = it }
        // IGNORE or an unknown policy gives null: playing stays true, so the next abandonFocus is
        // accepted and then returns early.
        if (audioFocusDurationHint == null) { return }

        if (hasAudioFocusRequestAPI) {
            val req = AudioFocusRequest.Builder(audioFocusDurationHint).apply {
                setAudioAttributes(AudioAttributes.Builder().apply {
                    setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                    setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                }.build())

                setOnAudioFocusChangeListener(audioFocusChangeListener)
            }.build()

            val res = audioManager.requestAudioFocus(req)
            checkError("requestAudioFocus", res)

            // Сохраним запрос, чтобы потом отказаться от фокуса
            audioFocusRequest = req
        }
        else {
            // Before API 26 focus is requested for the notification stream.
            val res = audioManager.requestAudioFocus(
                audioFocusChangeListener,
                audioFocusStreamHint,
                audioFocusDurationHint,
            )
            checkError("requestAudioFocus", res)
        }
    }

    fun abandonFocus() {
        if (!playing) {
            Logger.w("Redundant AudioFocusManager.abandonFocus")
            return
        }

        playing = false
        val audioFocusDurationHint = audioFocusDurationHint ?: return

        if (hasAudioFocusRequestAPI) {
            audioFocusRequest?.let { req ->
                val res = audioManager.abandonAudioFocusRequest(req)
                checkError("abandonAudioFocusRequest", res)

                // Очистим запрос - после abandon он больше не пригодится
                audioFocusRequest = null
            }
        }
        else {
            val res = audioManager.abandonAudioFocus(audioFocusChangeListener)
            checkError("abandonAudioFocus", res)
        }
    }

    /**
     * The default DUCK gives AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, letting other audio continue at
     * lower volume; MUTE gives AUDIOFOCUS_GAIN_TRANSIENT.
     */
    private fun makeAudioFocusDurationHint() : Int? {
        when(systemAudioPolicy) {
            AUDIO_FOCUS_POLICY_IGNORE -> return null
            AUDIO_FOCUS_POLICY_MUTE -> return AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
            AUDIO_FOCUS_POLICY_DUCK -> return AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
            else -> Logger.e("Unknown system sound policy value: ${systemAudioPolicy}")
        }
        return null
    }

    /**
     * GRANTED returns silently; any other code is logged as an error and not retried.
     */
    private fun checkError(name: String, result: Int) {
        val resName = when(result) {
            AudioManager.AUDIOFOCUS_REQUEST_GRANTED -> { return }
            AudioManager.AUDIOFOCUS_REQUEST_FAILED -> "AUDIOFOCUS_REQUEST_FAILED"
            AudioManager.AUDIOFOCUS_REQUEST_DELAYED -> "AUDIOFOCUS_REQUEST_DELAYED"
            else -> "<unknown>"
        }

        Logger.e("AudioFocusManager error: $name - $resName")
    }

    companion object {
        const val AUDIO_FOCUS_POLICY_IGNORE: Int = 0
        const val AUDIO_FOCUS_POLICY_MUTE: Int = 1
        const val AUDIO_FOCUS_POLICY_DUCK: Int = 2

        private const val audioFocusStreamHint: Int = AudioManager.STREAM_NOTIFICATION
        private val hasAudioFocusRequestAPI: Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
    }
}
