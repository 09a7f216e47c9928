/*
 * Asserts what the overlays j and n do on a player inside a Robolectric activity. The tests cover
 * which request a new video sends, what replay does, and how the install button chooses between
 * the store and launching the game. They also cover when the install buttons disappear, what the
 * header shows and what the avatar click does. setUp builds a fresh activity and player before
 * every test. The play and click helpers drain the main looper after acting, so posted work has
 * finished before any assertion runs.
 */
package com.galvera.Galvera.view.videoplayer.a;

import static com.galvera.Galvera.view.videoplayer.a.VideoOverlayExample.video;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galvera.Galvera.R;
import com.galvera.Galvera.c.q;
import com.galvera.Galvera.view.f;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView.a;
import com.galvera.Galvera.view.videoplayer.e;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoOverlayTest {
    private static final String RACER = "com.example.racer";
    private Activity activity;
    private e player;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        player = new e(activity);
        activity.setContentView(player);
        player.addOverlay(new j(activity));
        player.addOverlay(new n(activity));
    }

    private void play(q video) {
        player.setVideo(video);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View view(int id) {
        return player.findViewById(id);
    }

    private String text(int id) {
        return ((TextView)view(id)).getText().toString();
    }

    /**
     * Expects a non-empty list; an empty one throws.
     */
    private static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }

    private Intent click(int id) {
        view(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the next activity start recorded by the shadow application and removes it from
        // that queue, or null if the click started none.
        return shadowOf(activity.getApplication()).getNextStartedActivity();
    }

    @Test
    public void aNewVideoAsksForEightSuggestionsOfItsIdAndShowsOneThumbnailEach() throws Exception {
        play(video(1, "one", "ann", 7, RACER));
        play(video(2, "two", "ann", 7, RACER));
        play(video(3, "three", "bo", 8, RACER));

        // Only the last request is checked: after three videos it names id 3 with a limit of 8.
        assertEquals("GET /search?type=video&custom=suggested_videos&id=3&flatten=true&limit=8",
                last(com.galvera.Galvera.communication.b.a.requests()));
        // The end-screen row holds two children once the suggestions are in.
        assertEquals(2, ((ViewGroup)view(R.id.endscreenVideoContainer)).getChildCount());
    }

    @Test
    public void replaySetsTheSameVideoAgain() throws Exception {
        q video = video(4, "four", "ann", 7, RACER);
        play(video);
        player.setState(a.COMPLETED);

        view(R.id.galveraControlReplayButton).performClick();

        assertSame(video, player.getVideo());
        assertEquals(a.PLAYING, player.getState());
        // Two requests in all: one from play and one more from the replay.
        assertEquals(2, com.galvera.Galvera.communication.b.a.requests().size());
    }

    @Test
    public void theEndScreenInstallsAGameNotInstalledAndLaunchesAnInstalledOne() throws Exception {
        q video = video(5, "five", "ann", 7, RACER);
        play(video);
        player.setState(a.COMPLETED);
        assertEquals("Install", text(R.id.endscreenInstallButtonText));
        assertEquals("market://details?id=" + RACER, click(R.id.endscreenInstallButton).getDataString());

        PackageInfo racer = new PackageInfo();
        racer.packageName = RACER;
        shadowOf(activity.getPackageManager()).installPackage(racer);
        // The same video is played and completed again after the install, so the end screen is
        // shown with the package now present.
        play(video);
        player.setState(a.COMPLETED);
        assertEquals("Launch", text(R.id.endscreenInstallButtonText));
        Intent launch = click(R.id.endscreenInstallButton);
        // An installed game is opened with a MAIN intent bound to its package.
        assertEquals(Intent.ACTION_MAIN, launch.getAction());
        assertEquals(RACER, launch.getPackage());
    }

    @Test
    public void aVideoWithoutAGamePackageHidesBothInstallButtons() throws Exception {
        play(video(6, "six", "ann", 7, null));

        assertEquals(View.GONE, view(R.id.endscreenInstallButton).getVisibility());
        // Both the end-screen button and the header button are GONE, not just INVISIBLE.
        assertEquals(View.GONE, view(R.id.installButton).getVisibility());
    }

    @Test
    public void theHeaderShowsUploaderAndDescriptionAndNoButtonForTheHostsOwnGame() throws Exception {
        play(video(7, "Fastest lap", "ann", 7, RACER));
        // The uploader name gets a "by " prefix.
        assertEquals("by ann", text(R.id.videoUploaderUsername));
        assertEquals("Fastest lap", text(R.id.videoDescription));
        assertEquals(View.VISIBLE, view(R.id.installButton).getVisibility());

        // A video whose game is the host app's own package shows no install button in the header.
        play(video(8, "eight", "ann", 7, activity.getPackageName()));
        assertEquals(View.GONE, view(R.id.installButton).getVisibility());
    }

    @Test
    public void theAvatarOpensTheUploadersPageAndPausesPlayback() throws Exception {
        play(video(9, "nine", "bo", 42, RACER));

        view(R.id.userAvatarButton).performClick();

        // The avatar opens the uploader's page by user id, 42 here, and pauses playback.
        assertEquals("/users/42", last(f.pages()));
        assertEquals(a.PAUSED, player.getState());
    }
}
