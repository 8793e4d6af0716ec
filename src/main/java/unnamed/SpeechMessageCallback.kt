/*
 * Handles each message by showing the activity's nowPlaying text in black on the speech feedback
 * line. The message's own contents are ignored, and true marks it as handled.
 */
package unnamed

import android.os.Handler
import android.os.Message
import androidx.core.content.ContextCompat
import com.daldalix.daldalix.R
import com.daldalix.daldalix.ScriptToSpeech

class SpeechMessageCallback(private val activity: ScriptToSpeech) : Handler.Callback {
    override fun handleMessage(message: Message): Boolean {
        // Update the TTS feedback window

        val binding = activity.speechBinding

        // The colour is read from the base context on every message.
        val textColor = ContextCompat.getColor(activity.baseContext, R.color.black)

        binding.spokenline.setTextColor(textColor)
        binding.spokenline.text = activity.nowPlaying
        return true
    }
}
