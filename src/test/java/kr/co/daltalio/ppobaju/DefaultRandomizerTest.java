/*
 * Checks that DefaultRandomizer, asked for values from 0 until 3, returns only 0, 1 and 2, and
 * returns each of them.
 */
package kr.co.daltalio.ppobaju;

import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import ppobaju.random.DefaultRandomizer;

// Under Robolectric: kotlin.random looks up the Android version it runs on.
@RunWith(RobolectricTestRunner.class)
public class DefaultRandomizerTest {

    @Test
    public void picksStayBelowTheBoundAndReachEachIndex() {
        DefaultRandomizer randomizer = new DefaultRandomizer();
        Set<Integer> picked = new HashSet<>();
        // Over 1000 draws the chance of missing any of the three values is about 3 × (2/3)^1000,
        // so the set check is stable.
        for (int i = 0; i < 1000; i++) {
            picked.add(randomizer.nextInt(3, 0));
        }
        assertEquals(Set.of(0, 1, 2), picked);
    }
}
