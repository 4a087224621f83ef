/*
 * Plays an intro video, using the Korean variant when the locale language is "ko", and starts it
 * as soon as it is prepared. When the video completes, it broadcasts a music "play" command if
 * music was active at launch. It then opens MainActivity and finishes itself so the splash screen
 * is not left in the back stack.
 */
package kr.co.daltalio.ppobaju.ui

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.devbrackets.android.exomedia.listener.OnCompletionListener
import com.devbrackets.android.exomedia.listener.OnPreparedListener
import kotlinx.android.synthetic.main.activity_splash.*
import kr.co.daltalio.ppobaju.R

class SplashActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash) // set layout resource with videoview
        overridePendingTransition(R.anim.fadein, R.anim.fadeout)

        val musicCommandFilter = IntentFilter()
        musicCommandFilter.addAction("com.android.music.musicservicecommand")
        val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Sampled once before the video starts. The completion listener reads this captured value
        // to decide whether to resume music.
        val isPlay = am.isMusicActive

        val locale = resources.configuration.locale
        var videoUrl = "/android_asset/intro.mp4"
        // Any language other than "ko" keeps the default intro.
        if(locale.language == "ko")
            videoUrl = "/android_asset/intro_kr.mp4"

        video.setMedia(Uri.parse(videoUrl))
        video.setOnPreparedListener(object: OnPreparedListener{
            override fun onPrepared() {
                video.start()
            }
        })
        video.setOnCompletionListener(object: OnCompletionListener {
            override fun onCompletion() {
                // Resume music that was playing before the intro video
                if (isPlay) {
                    val i = Intent("com.android.music.musicservicecommand")
                    i.putExtra("command", "play")
                    sendBroadcast(i)
                }
                val intent = Intent(this@SplashActivity,
                        MainActivity::class.java)
                // Starting MainActivity before finish() lets the next screen take over directly,
                // and the fade override applies to this exit.
                startActivity(intent)
                finish()
                overridePendingTransition(R.anim.fadein, R.anim.fadeout)
            }
        })
    }
}
