/*
 * Drives ChooseActivity under Robolectric with a shadowed SoundPool and a fake gyroscope. The
 * touch button stays disabled until both sounds report loaded. A tap plays them and the picked
 * ball's video, and the video's end opens ResultActivity with that slot. Three alternating
 * gyroscope readings act as a shake that presses touch and stores a preference that hides the hint
 * later, and leaving by the arrow or by back unregisters the sensor listener.
 */
package kr.co.daltalio.ppobaju;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import com.devbrackets.android.exomedia.ui.widget.VideoView;
import java.time.Duration;
import java.util.HashMap;
import kr.co.daltalio.ppobaju.TestSupport.Sounds;
import kr.co.daltalio.ppobaju.ui.ChooseActivity;
import kr.co.daltalio.ppobaju.ui.MainActivity;
import kr.co.daltalio.ppobaju.ui.ResultActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Sounds.class)
public class ChooseActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowSensorManager sensors =
            shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
    /**
     * Filled by open() with slots 1 and 5; the tap test reads it back to match the result text to
     * the picked slot.
     */
    private final HashMap<Integer, String> entries = new HashMap<>();

    private ActivityController<ChooseActivity> open() {
        entries.put(1, "a");
        entries.put(5, "b+c");
        // setup() runs create, start and resume, so a gyroscope added before this call is there
        // when the activity looks for one.
        return Robolectric.buildActivity(ChooseActivity.class, ChooseActivity.Companion.createIntent(app, entries)).setup();
    }

    /** Finishes the sound loads; returns whether the shake hint then shows. */
    private boolean loadSounds(ChooseActivity choose) {
        Sounds.last.notifyResourceLoaded(R.raw.turn_bar, true);
        Sounds.last.notifyResourceLoaded(R.raw.turn_effect, true);
        // Runs whatever the load callbacks left queued on the main looper, so the button and
        // snackbar checks see their effect.
        shadowOf(getMainLooper()).idle();
        // The hint is a Material snackbar, and its text view is found only while one is showing.
        return choose.findViewById(com.google.android.material.R.id.snackbar_text) != null;
    }

    private ChooseActivity shake(float[]... readings) {
        // Added before open() so that the new activity finds a gyroscope to register with.
        Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        sensors.addSensor(gyroscope);
        ChooseActivity choose = open().get();
        for (float[] values : readings) {
            // Readings reach the registered listeners in order; here a shake is three readings on
            // one axis with alternating sign, e.g. 4, -4, 4.
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(gyroscope, values).build());
        }
        return choose;
    }

    @Test
    public void tapPlaysThePickedBallThenOpensItsResult() {
        ChooseActivity choose = open().get();
        View touch = choose.findViewById(R.id.btn_touch);
        // The button stays disabled while the two sounds are still loading.
        assertFalse(touch.isEnabled());
        assertTrue(loadSounds(choose));
        assertTrue(touch.isEnabled());
        // Advances past the start of the blinking so the button has an animation to inspect.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        // One blink chain: its first tick starts the fade-out, which waits one duration.
        assertEquals(500, touch.getAnimation().getStartOffset());

        touch.performClick();
        assertTrue(Sounds.last.wasResourcePlayed(R.raw.turn_bar));
        assertTrue(Sounds.last.wasResourcePlayed(R.raw.turn_effect));
        // Read before playback ends, since the chosen video shows which slot was picked before the
        // result screen opens.
        String video = ((VideoView) choose.findViewById(R.id.video_view)).getMediaItem().getUri().toString();
        Intent result = TestSupport.playUntilStarted(choose);
        assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
        int slot = result.getIntExtra("chooseNum", -1);
        // Slot 1 plays the blue ball; any other pick, here slot 5, plays the sky-blue one.
        assertEquals(slot == 1 ? "/android_asset/main_blueball.mp4" : "/android_asset/main_skyblueball.mp4", video);
        // The stored entry is passed on still encoded, e.g. "b+c" for slot 5.
        assertEquals(entries.get(slot), result.getStringExtra("chooseStr"));
    }

    @Test
    public void shakeAlongAxis0PressesTouchAndEndsTheHint() {
        ChooseActivity choose = shake(new float[] {4, 0, 0}, new float[] {-4, 0, 0}, new float[] {4, 0, 0});
        assertEquals(View.INVISIBLE, choose.findViewById(R.id.btn_touch).getVisibility());
        assertTrue(app.getSharedPreferences("pref", 0).getBoolean("pref_use_shake", false));
        // A second activity, opened once the preference is true, shows no hint after its sounds
        // load.
        assertFalse(loadSounds(open().get()));
    }

    @Test
    public void shakeAlongAxis1CountsToo() {
        // A small 0.2 on axis 0 doesn't stop the alternating readings on axis 1 from counting as a
        // shake.
        ChooseActivity choose = shake(new float[] {0.2f, 4, 0}, new float[] {0.2f, -4, 0}, new float[] {0.2f, 4, 0});
        assertEquals(View.INVISIBLE, choose.findViewById(R.id.btn_touch).getVisibility());
    }

    @Test
    public void arrowAndBackReturnToMainAndReleaseTheSensor() {
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        ActivityController<ChooseActivity> controller = open();
        ChooseActivity choose = controller.get();
        // Registered during setup because a gyroscope was present.
        assertTrue(sensors.hasListener(choose));
        choose.findViewById(R.id.iv_arrow).performClick();
        Intent main = shadowOf(choose).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // Leaving by the arrow drops the listener at once, before any lifecycle call.
        assertFalse(sensors.hasListener(choose));

        // Pausing and resuming registers the listener again, so back starts from the same state as
        // the arrow did.
        controller.pause().resume();
        assertTrue(sensors.hasListener(choose));
        choose.onBackPressed();
        assertTrue(choose.isFinishing());
        assertFalse(sensors.hasListener(choose));
    }
}
