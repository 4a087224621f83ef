/*
 * Appends each set as one line to a single "history" string in the private "pref" file, and parses
 * every line back into a slot-keyed map. Each save reads the whole string, appends to it and
 * writes it back with apply(), which commits asynchronously.
 */
package kr.co.daltalio.ppobaju.history

import android.content.Context

/**
 * Keeps every set of entries a choice was started with in the app's SharedPreferences: one line a
 * set, its entries "slot=URL-encoded text" joined by "&" (URL encoding leaves neither character).
 */
class SharedPrefHistoryStore(context: Context) {

    private val pref = context.getSharedPreferences("pref", Context.MODE_PRIVATE)

    fun save(map: Map<Int, String>) {
        // Sorting fixes the order within a line, e.g. {3=c, 0=a} becomes "0=a&3=c", and load's map
        // keeps that order.
        val line = map.toSortedMap().entries.joinToString("&") { "${it.key}=${it.value}" }
        val old = pref.getString("history", "")
        // A missing or empty history takes the line alone, so the first set needs no separator;
        // load skips empty lines anyway.
        pref.edit().putString("history", if (old.isNullOrEmpty()) line else "$old\n$line").apply()
    }

    /** The saved sets, oldest first, each keyed by slot index. */
    fun load(): List<Map<Int, String>> =
        pref.getString("history", "").orEmpty().lines().filter { it.isNotEmpty() }.map { line ->
            line.split("&").associate { val (slot, text) = it.split("="); slot.toInt() to text }
        }
}
