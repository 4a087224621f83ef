/*
 * Opens ResultActivity the way ChooseActivity would, with slot 5 and its still-encoded text. It
 * checks the slot's image, the decoded text and whether the result sound plays for the ringer
 * mode. It also checks both ways out: home starts MainActivity with CLEAR_TOP and finishes, and
 * back only finishes.
 */
package kr.co.daltalio.ppobaju;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.ImageView;
import android.widget.TextView;
import java.time.Duration;
import kr.co.daltalio.ppobaju.TestSupport.Sounds;
import kr.co.daltalio.ppobaju.ui.MainActivity;
import kr.co.daltalio.ppobaju.ui.ResultActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Sounds.class)
public class ResultActivityTest {

    private ResultActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResultActivity.class)
                .putExtra("chooseNum", 5)
                .putExtra("chooseStr", "b+c%21");
        ResultActivity result = Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
        // The shadow reports no load on its own, so the test completes it here, which lets
        // playback happen.
        Sounds.last.notifyResourceLoaded(R.raw.result, true);
        // 200 ms of main-looper time lets anything queued in that span run before the checks.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        return result;
    }

    @Test
    public void showsTheSlotsImageAndDecodedTextThenHomeReturnsToMain() {
        ResultActivity result = open();
        ImageView image = result.findViewById(R.id.img_result);
        // Slot 5 maps to the img_result_sb drawable.
        assertEquals(R.drawable.img_result_sb, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertEquals("b c!", ((TextView) result.findViewById(R.id.txt_result)).getText().toString());
        assertTrue(Sounds.last.wasResourcePlayed(R.raw.result));

        result.findViewById(R.id.img_home).performClick();
        Intent main = shadowOf(result).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(result.isFinishing());
    }

    @Test
    public void silentRingerPlaysNoSoundAndBackReturnsToTheChoice() {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // Set before open() so the activity finds a silent ringer when it decides whether to play.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        ResultActivity result = open();
        assertFalse(Sounds.last.wasResourcePlayed(R.raw.result));

        result.findViewById(R.id.txt_back).performClick();
        assertTrue(result.isFinishing());
        // Nothing new is started, so finishing reveals whatever lies beneath in the back stack.
        assertNull(shadowOf(result).getNextStartedActivity());
    }
}
