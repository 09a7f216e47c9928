/*
 * Runs the overlays on a real view tree inside Robolectric and prints their state instead of
 * asserting it. A bare activity hosts the player, and j and n are attached to it as overlays. The
 * package com.example.racer is registered with the shadow package manager, so video 101's game is
 * installed and video 102's is not. For each video the loop stores blank bitmaps in b.a, sets the
 * video and drains the main looper. It prints the header state, then forces the COMPLETED state
 * and prints the end-screen state.
 */
package com.galvera.Galvera.view.videoplayer.a;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvera.Galvera.R;
import com.galvera.Galvera.c.q;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.e;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does the video player's part: puts the end screen (j) and the header (n) on a player, plays a
 * video whose game is installed and one whose game is not, completes each, and prints what the
 * overlays show.
 *
 *     mvn -q test -Dtest=VideoOverlayExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class VideoOverlayExample {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        e player = new e(activity);
        activity.setContentView(player);
        player.addOverlay(new j(activity));
        player.addOverlay(new n(activity));
        PackageInfo racer = new PackageInfo();
        racer.packageName = "com.example.racer";
        // Only racer is installed; dungeon stays absent, which gives the loop its two cases.
        shadowOf(activity.getPackageManager()).installPackage(racer);

        for (q video : new q[] {
                video(101, "Fastest lap on the night track", "ann", 7, "com.example.racer"),
                video(102, "Boss fight without a hit", "bo", 8, "com.example.dungeon") }) {
            // Both bitmaps are stored before setVideo runs, under keys read from the video object;
            // the first is 16 by 9 and the second 8 by 8.
            com.galvera.Galvera.b.a.put(video.k + video.s.get(q.a.MEDIUM), Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888));
            com.galvera.Galvera.b.a.put(video.p.l.b_3, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
            player.setVideo(video);
            // idle runs every task queued on the main looper, so anything setVideo posted has
            // finished before the views are read.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("video " + video.d + " playing:   header " + shown(player, R.id.userAvatarButton)
                    + " \"" + text(player, R.id.videoUploaderUsername) + "\", \"" + text(player, R.id.videoDescription)
                    + "\", button " + shown(player, R.id.installButton) + " \"" + text(player, R.id.installButton) + "\"");
            // The state is set directly rather than by playing to the end, so the completed state
            // is reached at once.
            player.setState(GalveraGenericVideoPlayerView.a.COMPLETED);
            ViewGroup row = (ViewGroup)player.findViewById(R.id.endscreenVideoContainer);
            int withImage = 0;
            // Counts the end-screen children whose thumbnail ImageView has a drawable; a row with
            // no children counts 0.
            for (int i = 0; i < row.getChildCount(); i++)
                withImage += ((ImageView)row.getChildAt(i).findViewById(R.id.endscreenThumb)).getDrawable() != null ? 1 : 0;
            System.out.println("video " + video.d + " completed: header " + shown(player, R.id.userAvatarButton)
                    + ", end screen " + shown(player, R.id.endscreenVideoContainer) + ", button \""
                    + text(player, R.id.endscreenInstallButtonText) + "\", " + row.getChildCount()
                    + " suggested videos (" + withImage + " with thumbnails)");
        }
    }

    /**
     * Builds the JSON a video is constructed from: id, description, a url under videos.example, a
     * medium thumbnail, and a user with an id, a name and an avatar url. A null game leaves out
     * the game object entirely, which is how tests get a video with no package. VideoOverlayTest
     * also uses this through a static import.
     */
    static q video(int id, String description, String uploader, int userId, String game) throws Exception {
        JSONObject video = new JSONObject().put("id", id).put("description", description)
                .put("url", "https://videos.example/" + id + "/")
                .put("thumbnails", new JSONObject().put("medium", "medium.jpg"))
                .put("user", new JSONObject().put("id", userId).put("username", uploader)
                        .put("avatar_url", "https://videos.example/users/" + userId + ".png"));
        if (game != null)
            video.put("game", new JSONObject().put("package", game)
                    .put("icon", new JSONObject().put("url", "https://videos.example/games/" + game + ".png")));
        return new q(video);
    }

    private static String shown(View player, int id) {
        View view = player.findViewById(id);
        // Climbs from the view toward the player and stops at the first ancestor that is not
        // VISIBLE, so "shown" needs the view and every parent below the player to be visible; a
        // VISIBLE view inside a GONE container reads as hidden.
        while (view != player && view.getVisibility() == View.VISIBLE)
            view = (View)view.getParent();
        return view == player ? "shown" : "hidden";
    }

    private static String text(View player, int id) {
        return ((TextView)player.findViewById(id)).getText().toString();
    }
}
