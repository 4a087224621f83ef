package ppobaju.random

/** Picks the index of the entry to choose. */
interface Randomizer {
    /** Returns a value from [origin] until [bound]. */
    fun nextInt(bound: Int, origin: Int): Int
}
