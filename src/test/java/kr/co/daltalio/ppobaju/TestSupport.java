/*
 * Helpers shared by the activity tests. One advances the main looper until a screen has been
 * started. A SoundPool shadow exposes the latest pool so that tests can complete its loads by
 * hand.
 */
package kr.co.daltalio.ppobaju;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import java.time.Duration;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSoundPool;

class TestSupport {

    /** Moves the clock until the activity's video has ended and it started the next screen. */
    static Intent playUntilStarted(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        // At most 100 steps of 100 ms, ten seconds of looper time; if nothing has started by then,
        // the returned intent is null.
        for (int i = 0; i < 100 && shadow.peekNextStartedActivity() == null; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // getNextStartedActivity consumes the intent, unlike the peek used while waiting.
        return shadow.getNextStartedActivity();
    }

    /** Remembers the last SoundPool that loaded a sound, so a test can finish its loads. */
    @Implements(SoundPool.class)
    public static class Sounds extends ShadowSoundPool {
        /**
         * Static and overwritten by every load, so it points at the pool that loaded most
         * recently; tests read it right after opening a screen.
         */
        static Sounds last;

        @Implementation
        @Override
        protected int load(Context context, int resId, int priority) {
            last = this;
            return super.load(context, resId, priority);
        }
    }
}
