/*
 * Delegates to kotlin.random with the arguments swapped, drawing from origin inclusive until bound
 * exclusive.
 */
package ppobaju.random

import kotlin.random.Random

class DefaultRandomizer : Randomizer {
    override fun nextInt(bound: Int, origin: Int): Int = Random.nextInt(origin, bound)
}
