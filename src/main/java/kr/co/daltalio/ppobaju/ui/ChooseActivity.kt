/*
 * Runs the draw for a set of entries: on each resume it picks one key of the received map, loads
 * that key's ball video from the assets, and waits for a press on the blinking button or a shake
 * of the device. onResume registers the gyroscope, picks chosenNum and calls playVideo, which sets
 * the media and a completion listener that opens ResultActivity. The button stays disabled until
 * the effect sound has loaded. A tap, or a shake detected through onSensorChanged and handleShake,
 * stops the blinking, hides the button, plays the sounds and starts the video. The handler,
 * blinkTask, touchEnabled and sensorManager fields tie the lifecycle callbacks, the listeners and
 * the posted tasks together.
 */
package kr.co.daltalio.ppobaju.ui

import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioManager
import android.media.SoundPool
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.view.MenuItem
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import com.devbrackets.android.exomedia.listener.OnCompletionListener
import com.devbrackets.android.exomedia.ui.widget.VideoView
import com.google.android.material.snackbar.Snackbar

import ppobaju.random.Randomizer
import ppobaju.random.DefaultRandomizer

import kr.co.daltalio.ppobaju.R

import kotlin.math.abs

class ChooseActivity : AppCompatActivity(), SensorEventListener {

    /**
     * Read once in onCreate, so a ringer change made while this screen is open has no effect on
     * whether sounds play.
     */
    private var ringerMode = 0

    /**
     * Keys are slot indexes from the main screen and also index videoFiles, so they must lie in
     * 0..7. Values are the URL-encoded texts that are passed on to ResultActivity.
     */
    private var chooseMap = HashMap<Int, String>()

    /**
     * shakeCount counts direction changes within the current window, and lastShakeDirection holds
     * the +1 or -1 of the last counted change (0 before any). shakeCooldown is true while a reset
     * is pending, so only one reset is posted per window.
     */
    private var shakeCount = 0
    private var lastShakeDirection = 0
    private var shakeCooldown = false

    private lateinit var videoUri: Uri

    private var blinkOn = true
    private var handler: Handler? = null
    private var blinkTask: Runnable? = null

    private var animDuration = 500
    private var chosenNum = 0
    private var sensorManager: SensorManager? = null
    private var touchEnabled = true
    private var snackbar: Snackbar? = null
    private var soundPool: SoundPool? = null

    // Three direction changes before the 800 ms reset count as a shake and press the button.
    private fun handleShake(dir: Int, magnitude: Int) {
        // A window opens at the first event while the count is zero. The posted reset clears the
        // count 800 ms later whether or not a shake was reached, but it leaves lastShakeDirection
        // as it is.
        if (shakeCount == 0 && !shakeCooldown) {
            shakeCooldown = true
            handler?.postDelayed(object : Runnable {
                override fun run() {
                    shakeCooldown = false
                    shakeCount = 0
                }
            }, 800)
        }
        // Example: readings +3, -2, +4 inside one window each flip the direction with a magnitude
        // of at least 2, so the count reaches 3. A reading of +1, or a second +3 right after +3,
        // does not count.
        if (dir != lastShakeDirection && magnitude >= 2) {
            lastShakeDirection = dir
            shakeCount++
        }
        if (shakeCount >= 3) {
            // Setting the flag stops showShakeHint from showing the hint again. performClick runs
            // the same listener as a tap, which also unregisters the sensor.
            markShakeUsed()
            shakeCount = 0
            findViewById<ImageView>(R.id.btn_touch).performClick()
        }
    }

    private fun returnToMain() {
        unregisterSensor()
        overridePendingTransition(R.anim.fadein, R.anim.fadeout)
        finish()
    }

    /**
     * Lazy, so animDuration is read only on first use. With 500 the fade-in lasts 500 ms.
     */
    private val fadeInAnim: Animation by lazy {
        val anim = AlphaAnimation(
            0.0f, 1.0f
        )
        anim.interpolator = DecelerateInterpolator()
        anim.duration = animDuration.toLong()
        anim
    }

    private val fadeOutAnim: Animation by lazy {
        val anim = AlphaAnimation(
            1.0f, 0.0f
        )
        anim.interpolator = AccelerateInterpolator()
        // The fade-out waits 500 ms and then fades for 500 ms, 1000 ms in all.
        anim.startOffset = animDuration.toLong()
        anim.duration = animDuration.toLong()
        anim
    }

    /**
     * Ordered so that slot i of the main screen plays file i.
     */
    private val videoFiles = arrayOf(
        "main_yellowball.mp4",
        "main_blueball.mp4",
        "main_orangeball.mp4",
        "main_greenball.mp4",
        "main_purpleball.mp4",
        "main_skyblueball.mp4",
        "main_redball.mp4",
        "main_yellowgreenball.mp4"
    )

    private val randomizer: Randomizer by lazy {
        DefaultRandomizer()
    }

    private fun isShakeUsed(): Boolean {
        val pref = getSharedPreferences("pref", Context.MODE_PRIVATE)
        return pref.getBoolean("pref_use_shake", false)
    }

    private fun markShakeUsed() {
        val editor = getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
        editor.putBoolean("pref_use_shake", true)
        // commit writes synchronously before returning.
        editor.commit()
    }

    /**
     * Only loads the media; playback starts in the button's click listener. On completion it hides
     * the view and starts ResultActivity with chooseNum and chooseStr, without finishing this
     * activity.
     */
    private fun playVideo() {
        val vv = findViewById<VideoView>(R.id.video_view)
        vv.visibility = View.VISIBLE
        videoUri = Uri.parse("/android_asset/${videoFiles[chosenNum]}")
        findViewById<VideoView>(R.id.video_view).setMedia(videoUri)
        findViewById<VideoView>(R.id.video_view).setOnCompletionListener(object :
            OnCompletionListener {
            override fun onCompletion() {
                val v = findViewById<VideoView>(R.id.video_view)
                v.visibility = View.INVISIBLE

                val intent = Intent(this@ChooseActivity, ResultActivity::class.java)
                intent.putExtra("chooseNum", chosenNum)
                intent.putExtra("chooseStr", chooseMap[chosenNum])
                startActivity(intent)
                overridePendingTransition(R.anim.fadein, R.anim.fadeout)
            }
        })
    }

    private fun registerSensor() {
        // The guard stops a second registration when onResume runs again before an unregister.
        if (sensorManager != null) return
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val m = sensorManager ?: return
        val sensor = m.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
        m.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI)
    }

    private fun unregisterSensor() {
        // Clearing the field lets the next registerSensor register again, and any later call here
        // returns at once.
        val m = sensorManager ?: return
        m.unregisterListener(this)
        sensorManager = null
    }

    private fun showShakeHint() {
        if (isShakeUsed()) return
        val root = findViewById<View>(R.id.video_view)
        // Indefinite, so the hint stays until the click listener dismisses it.
        snackbar = Snackbar.make(root, R.string.msg_shake, Snackbar.LENGTH_INDEFINITE)
        snackbar?.show()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        returnToMain()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose)
        handler = Handler()

        ringerMode = (getSystemService(Context.AUDIO_SERVICE) as AudioManager).ringerMode

        // FLAG_ACTIVITY_CLEAR_TOP brings back an existing MainActivity and clears the activities
        // above it, this one included.
        findViewById<ImageView>(R.id.iv_arrow).setOnClickListener {
            val intentMain = Intent(this@ChooseActivity, MainActivity::class.java)
            intentMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intentMain)
            unregisterSensor()
            overridePendingTransition(R.anim.fadein, R.anim.fadeout)
        }

        // Filled by createIntent under the same key.
        chooseMap = intent.getSerializableExtra("chooseMap") as HashMap<Int, String>

        val dm = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(dm)

        findViewById<ImageView>(R.id.btn_touch).visibility = View.VISIBLE
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        // Pairs with registerSensor in onResume.
        unregisterSensor()
        // onResume posts a new blink task once the sounds load again.
        blinkTask?.let { handler?.removeCallbacks(it) }
    }

    override fun onDestroy() {
        super.onDestroy()
        // onResume also releases the previous pool before it makes a new one.
        soundPool?.release()
    }

    /**
     * Each resume draws again and reloads the video and sounds, so coming back from ResultActivity
     * gives a fresh choice.
     */
    override fun onResume() {
        super.onResume()
        registerSensor()

        val keys = chooseMap.keys.toTypedArray()
        val chosenIdx = randomizer.nextInt(chooseMap.size, 0)
        // Example: if keys is [0, 2, 5] and the randomizer gives 1, chosenNum is 2 and
        // main_orangeball.mp4 plays.
        chosenNum = keys[chosenIdx]
        playVideo()

        // Alternates between the fade-out and the fade-in, and reposts itself through the field
        // every 300 ms until removed.
        blinkTask = object : Runnable {
            override fun run() {
                if (blinkOn) {
                    blinkOn = false
                    findViewById<ImageView>(R.id.btn_touch).startAnimation(fadeOutAnim)
                } else {
                    blinkOn = true
                    findViewById<ImageView>(R.id.btn_touch).startAnimation(fadeInAnim)
                }
                val r = blinkTask ?: return
                handler?.postDelayed(r, 300)
            }
        }

        // Re-armed on each resume, so the button acts once per visit.
        touchEnabled = true
        this.soundPool?.release()
        // A new pool on each resume holds up to 5 streams on the music stream.
        val soundPool = SoundPool(5, AudioManager.STREAM_MUSIC, 0)
        this.soundPool = soundPool
        val soundIdBar = soundPool.load(this, R.raw.turn_bar, 1)
        val soundIdEffect = soundPool.load(this, R.raw.turn_effect, 1)
        soundPool.setOnLoadCompleteListener { _, sampleId, _ ->
            if (sampleId != soundIdEffect) return@setOnLoadCompleteListener
            val r = blinkTask ?: return@setOnLoadCompleteListener
            findViewById<ImageView>(R.id.btn_touch).isEnabled = true
            handler?.postDelayed(r, 300)
            showShakeHint()
        }
        // The button stays disabled until the effect sound finishes loading. The load listener then
        // enables it, starts blinking and may show the hint.
        findViewById<ImageView>(R.id.btn_touch).isEnabled = false
        findViewById<ImageView>(R.id.btn_touch).setOnClickListener {
            if (snackbar?.isShown == true) snackbar?.dismiss()
            // Runs before the touchEnabled check, so every press, the first or a repeat, stops the
            // shake detection.
            unregisterSensor()
            if (!touchEnabled) return@setOnClickListener
            touchEnabled = false

            val r = blinkTask
            if (r != null) handler?.removeCallbacks(r)
            findViewById<ImageView>(R.id.btn_touch).visibility = View.INVISIBLE
            if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
                soundPool.play(soundIdEffect, 1f, 1f, 0, 0, 1f)
            }
            // The video starts whatever the ringer mode is; only the two sounds depend on it.
            findViewById<VideoView>(R.id.video_view).start()
            if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
                soundPool.play(soundIdBar, 1f, 1f, 0, 0, 1f)
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) = Unit

    override fun onSensorChanged(event: SensorEvent) {
        // The magnitude and the direction come from the stronger of axis 0 and axis 1. Values are
        // truncated first, so 1.9 counts as 1 and is ignored.
        val value = if (abs(event.values[0].toInt()) > abs(event.values[1].toInt()))
            event.values[0]
        else
            event.values[1]
        // Example: values [-2.7, 1.5] truncate to -2 and 1, so axis 0 wins, giving direction -1
        // and magnitude 2, which can count.
        handleShake(
            if (value >= 0) 1 else -1,
            abs(value.toInt())
        )
    }

    companion object {
        fun createIntent(context: Context, chooseMap: HashMap<Int, String>): Intent {
            // The map travels as a Serializable extra and is read back in onCreate.
            return Intent(context, ChooseActivity::class.java).apply {
                putExtra("chooseMap", chooseMap)
            }
        }
    }
}
