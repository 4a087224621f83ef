/*
 * Launches the app the way the launcher would. It checks that the splash screen picks the intro
 * video for the locale, plays it to the end, then opens MainActivity and finishes. It also checks
 * whether a music play command is broadcast afterwards.
 */
package kr.co.daltalio.ppobaju;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import com.devbrackets.android.exomedia.ui.widget.VideoView;
import java.util.List;
import kr.co.daltalio.ppobaju.ui.MainActivity;
import kr.co.daltalio.ppobaju.ui.SplashActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private SplashActivity launchAndPlay(String expectedVideo) {
        // The launch intent is resolved from the manifest, so this also checks that SplashActivity
        // is the entry point.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        VideoView video = splash.findViewById(R.id.video);
        assertEquals("/android_asset/" + expectedVideo, video.getMediaItem().getUri().toString());
        Intent next = TestSupport.playUntilStarted(splash);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        return splash;
    }

    @Test
    public void introPlaysToItsEndThenOpensMainAndResumesMusic() {
        // With music reported as active, exactly one "play" command is expected once the intro
        // ends.
        shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setIsMusicActive(true);
        launchAndPlay("intro.mp4");
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals("com.android.music.musicservicecommand", sent.get(0).getAction());
        assertEquals("play", sent.get(0).getStringExtra("command"));
    }

    @Test
    @Config(qualifiers = "ko")
    public void koreanLocalePlaysKoreanIntroAndLeavesMusicAlone() {
        launchAndPlay("intro_kr.mp4");
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }
}
