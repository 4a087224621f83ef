/*
 * Shows the saved history: rows come from SharedPrefHistoryStore with the oldest set first, and
 * each set's URL-encoded entries are decoded and joined with ", " in slot order in a plain
 * ListView. The list is read once in onCreate, so sets saved later appear only when the screen
 * opens again.
 */
package kr.co.daltalio.ppobaju.history

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView

import androidx.appcompat.app.AppCompatActivity

import java.net.URLDecoder

import kr.co.daltalio.ppobaju.R

/** Lists the saved sets of entries, one a row, decoded as ResultActivity decodes its text. */
class HistoryActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history)

        val rows = SharedPrefHistoryStore(this).load().map { set ->
            set.values.joinToString(", ") { URLDecoder.decode(it, "utf-8") }
        }
        findViewById<ListView>(R.id.lv_history).adapter =
            ArrayAdapter(this, android.R.layout.simple_list_item_1, rows)
    }

    companion object {
        fun createIntent(context: Context): Intent = Intent(context, HistoryActivity::class.java)
    }
}
