/*
 * Shows a result screen whose image is picked by the "chooseNum" intent extra and whose text is
 * the URL-decoded "chooseStr" extra. After the result sound loads, it is played 200 ms later, but
 * only if the ringer was in normal mode when the screen opened. The SoundPool is stored in a field
 * so that onDestroy can release it. The home button returns to MainActivity with
 * FLAG_ACTIVITY_CLEAR_TOP, while back and txt_back just finish; all three use a fade transition.
 */
package kr.co.daltalio.ppobaju.ui

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.SoundPool
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import androidx.appcompat.app.AppCompatActivity
import kotlinx.android.synthetic.main.activity_result.*
import kr.co.daltalio.ppobaju.R
import java.io.UnsupportedEncodingException
import java.net.URLDecoder

class ResultActivity : AppCompatActivity() {

    private var selectedIndex = 0
    private var selectedText: String? = null
    /**
     * Captured once in onCreate, so a ringer change after launch does not affect whether the sound
     * plays.
     */
    private var ringerMode = 0
    private var soundPool: SoundPool? = null
    /**
     * Indexed directly by the "chooseNum" extra, so that extra must be 0..7; any other value
     * throws when the image is set.
     */
    private val resultImageIds = intArrayOf(
        R.drawable.img_result_y,
        R.drawable.img_result_b,
        R.drawable.img_result_o,
        R.drawable.img_result_g,
        R.drawable.img_result_p,
        R.drawable.img_result_sb,
        R.drawable.img_result_r,
        R.drawable.img_result_yg
    )

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        overridePendingTransition(R.anim.fadein, R.anim.fadeout)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_result)

        ringerMode = (getSystemService(Context.AUDIO_SERVICE) as AudioManager).ringerMode

        img_home.setOnClickListener {
            finish()
            val intent = Intent(this@ResultActivity, MainActivity::class.java)
            // CLEAR_TOP brings an existing MainActivity in the task to the front and finishes the
            // activities above it, instead of stacking a new copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
            overridePendingTransition(R.anim.fadein, R.anim.fadeout)
        }

        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)

        txt_back.setOnClickListener {
            finish()
            overridePendingTransition(R.anim.fadein, R.anim.fadeout)
        }

        // A missing extra yields 0, which selects the first image.
        selectedIndex = intent.getIntExtra("chooseNum", 0)
        selectedText = intent.getStringExtra("chooseStr")

        img_result.setImageResource(resultImageIds[selectedIndex])
        try {
            // URL decoding turns '+' into a space and %XX sequences into UTF-8 bytes.
            txt_result.text = URLDecoder.decode(selectedText, "utf-8")
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }

        // Allows up to 5 concurrent streams on the music stream.
        val soundPool = SoundPool(5, AudioManager.STREAM_MUSIC, 0)
        this.soundPool = soundPool
        val soundIdResult = soundPool.load(this, R.raw.result, 1)
        soundPool.setOnLoadCompleteListener(SoundLoadListener(this, soundPool, soundIdResult))
    }

    override fun onDestroy() {
        super.onDestroy()
        soundPool?.release()
    }

    private class SoundLoadListener(private val activity: ResultActivity, private val pool: SoundPool, private val soundId: Int) : SoundPool.OnLoadCompleteListener {

        override fun onLoadComplete(soundPool: SoundPool, sampleId: Int, status: Int) {
            // Status and sampleId are ignored. Playback is postponed 200 ms on a Handler tied to
            // the calling thread's looper.
            Handler().postDelayed(DelayedPlayTask(this), 200)
        }

        private class DelayedPlayTask(private val listener: SoundLoadListener) : Runnable {

            // Plays the result sound only when the ringer is in normal mode
            override fun run() {
                if (listener.activity.ringerMode == AudioManager.RINGER_MODE_NORMAL) {
                    // Plays at full volume on both channels, with priority 0, no loop and normal
                    // rate.
                    listener.pool.play(listener.soundId, 1f, 1f, 0, 0, 1f)
                }
            }
        }
    }
}
