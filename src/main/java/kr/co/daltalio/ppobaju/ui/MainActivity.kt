/*
 * Collects up to eight text entries. Each entry is paired by index with an image that focuses its
 * field and forces the keyboard open. The choose button maps the index of each non-empty field to
 * its URL-encoded text. With at least two entries it saves the map to the history store and opens
 * ChooseActivity, otherwise it shows a toast. Tapping the layout hides the keyboard, and the
 * history button opens HistoryActivity.
 */
package kr.co.daltalio.ppobaju.ui

import android.content.Context
import android.os.Bundle
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView

import java.io.UnsupportedEncodingException
import java.net.URLEncoder

import kr.co.daltalio.ppobaju.R
import kr.co.daltalio.ppobaju.history.HistoryActivity
import kr.co.daltalio.ppobaju.history.SharedPrefHistoryStore

class MainActivity : AppCompatActivity() {

    /**
     * Paired by index with inputs; that index becomes the map key and the video index in
     * ChooseActivity.
     */
    private val buttons = arrayOfNulls<ImageView>(8)
    private val inputs = arrayOfNulls<EditText>(8)

    private fun findButtons() {
        buttons[0] = findViewById(R.id.iv_voBtn0)
        buttons[1] = findViewById(R.id.iv_voBtn1)
        buttons[2] = findViewById(R.id.iv_voBtn2)
        buttons[3] = findViewById(R.id.iv_voBtn3)
        buttons[4] = findViewById(R.id.iv_voBtn4)
        buttons[5] = findViewById(R.id.iv_voBtn5)
        buttons[6] = findViewById(R.id.iv_voBtn6)
        buttons[7] = findViewById(R.id.iv_voBtn7)
    }

    private fun findInputs() {
        inputs[0] = findViewById(R.id.ev_text0)
        inputs[1] = findViewById(R.id.ev_text1)
        inputs[2] = findViewById(R.id.ev_text2)
        inputs[3] = findViewById(R.id.ev_text3)
        inputs[4] = findViewById(R.id.ev_text4)
        inputs[5] = findViewById(R.id.ev_text5)
        inputs[6] = findViewById(R.id.ev_text6)
        inputs[7] = findViewById(R.id.ev_text7)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        findInputs()
        findButtons()

        val manager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        for (i in 0 until buttons.size) {
            val text = inputs[i]
            val v = buttons[i]
            // Buttons missing from the layout get no listener.
            if (v != null) {
                v.setOnClickListener {
                    text?.requestFocus()
                    manager.showSoftInput(text, InputMethodManager.SHOW_FORCED)
                }
            }
        }

        val mainLayout = findViewById<LinearLayout?>(R.id.main_layout)
        mainLayout?.setOnClickListener {
            // A tap on the background closes the keyboard for this window.
            manager.hideSoftInputFromWindow(it.windowToken, 0)
        }

        findViewById<AppCompatTextView>(R.id.tv_choose).setOnClickListener {
            val map = HashMap<Int, String>()
            for (i in 0 until inputs.size) {
                if (inputs[i]?.text.toString() != "") {
                    try {
                        // Keys keep the slot index, so filling slots 0 and 3 gives keys {0, 3}.
                        // URLEncoder turns a space into "+". A failed encoding skips the entry,
                        // which can leave fewer than two.
                        map[i] = URLEncoder.encode(inputs[i]?.text.toString(), "utf-8")
                    } catch (e : UnsupportedEncodingException) {
                        e.printStackTrace()
                    }
                }
            }
            // With fewer than two entries nothing is saved and no screen opens.
            if (map.size < 2) {
                Toast.makeText(this@MainActivity, getString(R.string.msg_two), Toast.LENGTH_SHORT).show()
            } else {
                // Saved before ChooseActivity starts, so every draw that begins is in the history.
                SharedPrefHistoryStore(this@MainActivity).save(map)
                startActivity(ChooseActivity.createIntent(this@MainActivity, map))
                overridePendingTransition(R.anim.fadein, R.anim.fadeout)
            }
        }

        findViewById<ImageButton?>(R.id.ib_history)?.setOnClickListener {
            startActivity(HistoryActivity.createIntent(this@MainActivity))
        }
    }
}
