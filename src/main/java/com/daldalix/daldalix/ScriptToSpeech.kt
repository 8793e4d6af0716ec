package com.daldalix.daldalix

import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat
import androidx.preference.PreferenceManager

import com.daldalix.daldalix.databinding.SpeechBinding

import java.lang.ref.WeakReference
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

import kotlinx.coroutines.yield

import unnamed.RestoreOrStopClickListener
import unnamed.DelegatingCallback
import unnamed.SpeechMessageCallback

// Use Android text-to-speech engine to speak the screenplay
class ScriptToSpeech : AppCompatActivity(), TextToSpeech.OnInitListener {

    val timer = Timer()
    lateinit var handler: Handler
    lateinit var prefs: SharedPreferences
    lateinit var scriptText: Array<String>
    lateinit var scriptSpeech: TextToSpeech
    var nowPlaying: String? = null
    val adManager = AdManager()
    lateinit var speechBinding: SpeechBinding

    fun setupAdAndFullscreen() {
        val adViewContainer = speechBinding.adViewSpeechLayout
        val adUnitId = getString(R.string.ad_unit_speak_native)
        // Only the exact extra "true" counts; a missing extra means ads are shown.
        val isSubscribedToNoAds = intent.getStringExtra("isSubscribedToNoAds")?.let { hasNoAds ->
            "true" == hasNoAds
        } ?: false
        adManager.loadAd(this, adViewContainer, adUnitId, isSubscribedToNoAds)

        val settings = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        // Fullscreen defaults to on except on Chromebooks.
        val isFullscreen = settings.getBoolean("fullscreenmode", !DaldaLix.isChromebook())
        if (isFullscreen) {
            // Hide the status and navigation bars
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LOW_PROFILE
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        }
    }

    fun speakLine(text: String) {
        // voice gender can be female or male in settings
        var voiceGender = "female" == prefs.getString("gender", "female")
        if (prefs.getBoolean("switchgender", true)) {
            // Uppercasing makes the slug-line check case-insensitive; only these four prefixes,
            // each followed by a space, flip the voice.
            val textUppercase = text.uppercase(Locale.getDefault())
            // switch gender if slug line
            if (textUppercase.startsWith(
                    "INT. "
                ) || textUppercase.startsWith(
                    "EXT. "
                ) || textUppercase.startsWith("INT/EXT. ") || textUppercase.startsWith(
                    "EXT/INT. "
                )
            ) {
                // switch gender preference for slug lines because the location changed
                voiceGender = !voiceGender
            }
        }

        var pitchToUse = 1.0f
        if (voiceGender) {
            // female voice (normal pitch)
            scriptSpeech.setPitch(pitchToUse)
        } else {
            // male voice (lower pitch)
            pitchToUse = .65f
            scriptSpeech.setPitch(pitchToUse)
        }

        // Speed the speech rating is at 1.0 normal, 0.7 for slow and 1.4 for fast

        // speech speed rating 1.0 is regular speech speed (normal) 0.7 is slow and 1.4 is
        // fast
        var speechRate = 1.0f
        // Any value other than "slow" or "fast" keeps the normal rate of 1.0.
        if ("slow" == prefs.getString("voicespeed", "normal")) {
            speechRate = 0.7f
        }
        if ("fast" == prefs.getString("voicespeed", "normal")) {
            speechRate = 1.4f
        }

        var fixedText = text
        // spell out the slug line abbreviations at the start of the line
        fixedText = fixedText.replaceFirst("^(?i)int. ".toRegex(), "Interior. ")
        fixedText = fixedText.replaceFirst("^(?i)ext. ".toRegex(), "Exterior. ")
        // fix parenthetical abbreviations like (O.S.) (V.O.) and (CONT'D)
        fixedText = fixedText.replace("(\\((V\\.O\\.)\\)|\\((V/O)\\))".toRegex(), " (voice over)")
        fixedText = fixedText.replace("(\\((O\\.S\\.)\\)|\\((O/S)\\))".toRegex(), " (off screen)")
        fixedText = fixedText.replace("\\(CONT'D\\)".toRegex(), " (continued)")
        scriptSpeech.setSpeechRate(speechRate)

        // QUEUE_ADD appends each line behind the ones already queued instead of interrupting them,
        // so the loop can enqueue the whole script quickly.
        val queueMode = TextToSpeech.QUEUE_ADD
        // The spoken text doubles as the utterance ID, so onStart receives the line being spoken.
        @Suppress("DEPRECATION") scriptSpeech.speak(
            fixedText,
            queueMode,
            null,
            fixedText
        )
    }

    fun stopSpeech() {
        try {
            scriptSpeech.stop()
        } catch (e: Exception) {
            // A failing stop is logged instead of thrown, so callers can continue tearing down.
            Log.e("DaldaLix", getString(R.string.error), e)
        }
    }

    class MyTimerTask : TimerTask {
        private val handler: Handler

        constructor(handler: Handler) : super() {
            this.handler = handler
        }

        override fun run() {
            handler.sendEmptyMessage(0)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Tell the Android Operating system to allow overlapping transitions
        window.allowEnterTransitionOverlap = true
        // Inflate the view and instantiate its elements
        speechBinding = SpeechBinding.inflate(layoutInflater)

        // The skip description is formatted with the skip token and rendered as HTML with
        // clickable links.
        speechBinding.speechSkipTextView.text =
            HtmlCompat.fromHtml(
                String.format(
                    getString(R.string.speechSkipDescription),
                    getString(R.string.speechSkipToken)
                ),
                HtmlCompat.FROM_HTML_MODE_LEGACY
            )
        speechBinding.speechSkipTextView.movementMethod = LinkMovementMethod.getInstance()
        setContentView(speechBinding.root)
        prefs = PreferenceManager.getDefaultSharedPreferences(baseContext)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        val script: Script
        // If the script was never set, the activity finishes and returns before the handler and
        // launcher calls below run.
        script = try {
            (application as DaldaLixApplication).currentScript
        } catch (e: UninitializedPropertyAccessException) {
            Log.e("DaldaLix", getString(R.string.error), e)
            finish()
            return
        }
        // Without the marker the sample speech text is spoken instead of the script.
        val index = script.output.indexOf("<!--endofstyle-->")
        val text: String
        if (index == -1) {
            text = getString(R.string.sampleSpeech)
        } else {
            // the script follows the style section, starting at <!--endofstyle-->
            text = script.output.substring(index)
                .replace(
                    "(<span class='scene-number-left'>)([\\dA-Za-z-.]+)(</span>)".toRegex(),
                    "\n<p class='action'>Scene #: $2\\</p>\n<p/>"
                )
                .replace(
                    "(<span class='scene-number-right'>)([\\dA-Za-z-.]+)(</span>)".toRegex(),
                    "\n"
                )
                .let { html -> HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY).toString() }
        }
        // Splits on \r\n, \n or \r so each screenplay line becomes its own utterance.
        scriptText = text.split("\r?\n|\r".toRegex()).toTypedArray()
        val checkIntent = Intent()
        checkIntent.action = TextToSpeech.Engine.ACTION_CHECK_TTS_DATA
        resultLauncher.launch(checkIntent)

        // Load the shrink animation of the stop button
        val animFadeOut: Animation =
            AnimationUtils.loadAnimation(applicationContext, R.anim.button_shrink)

        // create animation listener
        animFadeOut.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                // make button invisible
                speechBinding.stopplay.visibility = View.GONE
                // Speech is stopped only after the shrink animation ends, just before the activity
                // finishes.
                stopSpeech()
                finish()
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })

        // Stop button that animates before finishing the current activity
        speechBinding.stopplay.setOnClickListener(RestoreOrStopClickListener(this, 1, animFadeOut))

        // Built on the main looper, so messages sent from timer threads are handled on the UI
        // thread.
        handler = Handler(Looper.getMainLooper(), SpeechMessageCallback(this))
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // Reapplied on configuration change and on resume because the immersive flags can be
        // cleared.
        setupAdAndFullscreen()
        super.onConfigurationChanged(newConfig)
    }

    public override fun onDestroy() {
        // Catches the case where the speech engine was never created, so destruction still
        // unregisters the launcher and ads.
        try {
            stopSpeech()
            scriptSpeech.shutdown()
        } catch (e: Exception) {
            Log.e("DaldaLix", getString(R.string.error), e)
        }
        timer.cancel()
        resultLauncher.unregister()
        adManager.destroyNativeAd()
        super.onDestroy()
    }

    // Result from checking the text-to-speech data
    val resultLauncher =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
            DelegatingCallback(4, this)
        )

    override fun onInit(initStatus: Int) {
        if (initStatus == TextToSpeech.SUCCESS) {
            // Uses the device locale so lines are pronounced in the user's language.
            scriptSpeech.language = Locale.getDefault()
            try {
                // The default voice may be null; the NPE is caught and the engine keeps the voice
                // chosen from the language above.
                val defaultVoice = scriptSpeech.defaultVoice
                // the default voice may be null
                scriptSpeech.voice = Voice(
                    defaultVoice.name, defaultVoice.locale,
                    Voice.QUALITY_HIGH,
                    Voice.LATENCY_VERY_LOW,
                    false, null
                )
            } catch (e: NullPointerException) {
                Log.e("DaldaLix", getString(R.string.error_npe_getting_default_voice))
            }
            speechBinding.spokenline.visibility = View.VISIBLE
            scriptSpeech.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceID: String) {
                    // speech is starting
                    nowPlaying = utteranceID
                    // onStart is not called on the main thread; the one-shot timer task posts an
                    // empty message 100 ms later through the main-looper handler.
                    timer.schedule(MyTimerTask(handler), 100)
                }

                override fun onDone(utteranceId: String) {
                    // speech is done
                }

                override fun onError(utteranceID: String) {
                    // speech generated an error or was stopped before finishing
                }
            })
            // Speak the script lines in the background
            val loadTextTask = LoadTextTask(this)
            loadTextTask.execute(*arrayOf())
        } else {
            Log.e("DaldaLix", "failure")
        }
    }

    class LoadTextTask(activity: ScriptToSpeech) : CoroutinesAsyncTask<String, Void, Boolean>() {
        /**
         * Holding the activity weakly lets it be collected after finishing; each get()!! then
         * throws if it already was.
         */
        private val activityRef = WeakReference(activity)

        override suspend fun doInBackground(vararg params: String): Boolean {
            // -1 means no skip token was found, so speech starts at the first line.
            var skipIndex = -1
            val maxRange = activityRef.get()!!.scriptText.size
            var index = 0
            while (index < maxRange) {
                // Gives a suspension point on every line, so this long loop does not hold the
                // coroutine without pausing.
                yield()
                val speechSkipToken = activityRef.get()!!.getString(R.string.speechSkipToken)
                // Whitespace is stripped from both sides, so a line counts as the skip token when
                // the token without spaces appears inside its text without spaces.
                if (activityRef.get()!!.scriptText[index].replace("\\s+".toRegex(), "").contains(
                        speechSkipToken.replace("\\s+".toRegex(), "")
                    )
                ) {
                    skipIndex = index
                    break
                }
                index++
            }
            // Start speech either from the beginning or skipping a section of content if a speech skip
            // token exists in the text above
            index = if (skipIndex == -1) {
                // speech skip token wasn't found, start at the beginning
                0
            } else {
                // a speech skip token was found, so announce the skipping of a section before
                // starting at the line after that token
                val speech = activityRef.get()!!
                speech.speakLine(activityRef.get()!!.getString(R.string.speechSkipNotice))
                // Speaking resumes on the line after the token, so the token line itself is never
                // spoken.
                skipIndex + 1
            }
            try {
                val maxSpeech = activityRef.get()!!.scriptText.size
                while (index < maxSpeech) {
                    yield()
                    val speech = activityRef.get()!!
                    speech.speakLine(activityRef.get()!!.scriptText[index])
                    index++
                }
            } catch (e: Exception) {
                val speech = activityRef.get()!!
                speech.speakLine(activityRef.get()!!.getString(R.string.error))
            }
            return true
        }

        override fun onPostExecute(bool: Boolean) {
            val screenReference = activityRef.get()!!
            // If lines are still being spoken after queuing finishes, shows the now-playing label
            // and schedules one more handler message.
            if (screenReference.scriptSpeech.isSpeaking) {
                screenReference.nowPlaying = screenReference.getString(R.string.now_playing)
                screenReference.timer.schedule(MyTimerTask(screenReference.handler), 100)
            }
        }
    }

    // handle the app bar Home button
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            // the app bar Home button goes back
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
    }

    public override fun onResume() {
        super.onResume()
        setupAdAndFullscreen()
    }
}
