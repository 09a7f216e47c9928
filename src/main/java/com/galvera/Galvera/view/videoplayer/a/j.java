/*
 * Builds the overlay shown when playback ends. The constructor inflates the endscreen layout,
 * hides its play and pause controls, and wires a replay button and an install-or-launch button;
 * both act on the video last passed to a(q). Each a(q) call stores that video, empties the
 * suggestion strip and sends a GET search. The search's TakeSuggestions callback adds one
 * clickable thumbnail per returned video through addSuggestion, then clears flag l. Clicking a
 * thumbnail hands its video to the player's setVideo through playVideo, and a(player) sizes the
 * overlay to fill the parent, bounded by the "timeline" and "bottombar" overlays when they exist.
 */
package com.galvera.Galvera.view.videoplayer.a;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvera.Galvera.R;
import com.galvera.Galvera.device.GalveraDevice;
import com.galvera.Galvera.view.GalveraImageView;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;

import org.apache.http.HttpEntity;
import org.json.JSONArray;

public final class j extends com.galvera.Galvera.view.videoplayer.c implements com.galvera.Galvera.view.videoplayer.e.a
{
    /**
     * True from the moment a suggestion request is sent until its callback, on success or failure,
     * runs endSuggestionRequest.
     */
    boolean l;
    int m;
    /**
     * Root view inflated from the endscreen layout; every child view is looked up in it, and it is
     * what c() returns.
     */
    View c;
    /**
     * Holds one inflated item per suggested video; emptied and scrolled back to its start on each
     * a(q).
     */
    LinearLayout h_2;
    /**
     * Video last passed to a(q); null until then, and the install button does nothing while it is
     * null.
     */
    private com.galvera.Galvera.c.q j_2;
    private View k;
    private View i;

    public j(Context context)
    {
        super(context);
        l = false;
        m = 0;
        g_2.clear();
        a(GalveraGenericVideoPlayerView.a.COMPLETED);
        c = a(R.layout.galvera_video_endscreen);
        h_2 = (LinearLayout)c.findViewById(R.id.endscreenVideoContainer);
        k = c.findViewById(R.id.endscreenInstallButton);
        i = c.findViewById(R.id.galveraControlReplayButton);
        // Only the replay control stays reachable on the endscreen; the play and pause controls in
        // the same layout are hidden.
        c.findViewById(R.id.galveraControlPlayButton).setVisibility(View.GONE);
        c.findViewById(R.id.galveraControlPauseButton).setVisibility(View.GONE);
        i.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public final void onClick(View view)
            {
                // Reports replayButtonPressed with no data attached, then hands the stored video
                // back to the player's setVideo.
                com.galvera.Galvera.communication.h.a((com.galvera.Galvera.view.videoplayer.e)e_2, "replayButtonPressed", null);
                ((com.galvera.Galvera.view.videoplayer.e)e_2).setVideo(j_2);
            }
        });
        k.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public final void onClick(View view)
            {
                if(j_2 != null)
                {
                    com.galvera.Galvera.c.h game = j_2.p;
                    // GalveraDevice.a(game.k) is the same test a(q) uses to label this button
                    // launch rather than install. A false result takes the app-store path: it
                    // calls d on the player, queues g for the game on the view's thread and
                    // reports appstoreButton as event/click.
                    if(!GalveraDevice.a(game.k))
                    {
                        e_2.d();
                        c.post(new com.galvera.Galvera.view.g(game));
                        com.galvera.Galvera.communication.h.a((com.galvera.Galvera.view.videoplayer.e)e_2, "appstoreButton", null, "event/click");
                        return;
                    } else
                    {
                        // The launch path hands the game's k to view.d.a and reports
                        // playgameButton instead.
                        com.galvera.Galvera.view.d.a(game.k);
                        com.galvera.Galvera.communication.h.a((com.galvera.Galvera.view.videoplayer.e)e_2, "playgameButton", null, "event/click");
                        return;
                    }
                } else
                {
                    return;
                }
            }

        });
    }

    // Plays the given video in the player.
    static void playVideo(j endscreen, com.galvera.Galvera.c.q video)
    {
        // Does nothing when e_2 is not a videoplayer.e, so a thumbnail click is then ignored.
        if(endscreen.e_2 instanceof com.galvera.Galvera.view.videoplayer.e)
            ((com.galvera.Galvera.view.videoplayer.e)endscreen.e_2).setVideo(video);
    }

    // Adds a suggested video thumbnail to the suggestion container.
    static void addSuggestion(j endscreen, com.galvera.Galvera.c.q video)
    {
        // Each suggestion gets its own inflated item, so no views are shared between suggestions.
        RelativeLayout item = (RelativeLayout)endscreen.a(R.layout.galvera_video_endscreen_video);
        GalveraImageView thumb = (GalveraImageView)item.findViewById(R.id.endscreenThumb);
        com.galvera.Galvera.c.q.a size = com.galvera.Galvera.c.q.a.MEDIUM;
        // The thumbnail URL is the video's k followed by its MEDIUM entry in s; for example, k
        // "base/" and MEDIUM "m.jpg" give "base/m.jpg". When s is null or lacks MEDIUM, the loader
        // is given null.
        com.galvera.Galvera.b.a.a(video.s != null && video.s.containsKey(size) ? video.k + video.s.get(size) : null, null, new ShowLoadedImage(thumb));
        // The listener captures this video, so each item plays the video it was made for.
        item.setOnClickListener(new PlaySuggestion(endscreen, video));
        // Items are appended in the order the callback delivers them, which is the order of the
        // JSON array.
        endscreen.h_2.addView(item);
    }

    // Clears the suggestion request flag.
    static boolean endSuggestionRequest(j endscreen)
    {
        // The return value is always false and both callers ignore it; only the reset of l
        // matters.
        endscreen.l = false;
        return false;
    }

    @Override
    public final void a(GalveraGenericVideoPlayerView player)
    {
        // Looks up the neighbouring overlays by name; either one may be absent.
        com.galvera.Galvera.view.videoplayer.c timelineOverlay = player.a("timeline");
        com.galvera.Galvera.view.videoplayer.c bottomBarOverlay = player.a("bottombar");
        RelativeLayout.LayoutParams layoutparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Each rule is added only when that overlay exists and has a view, so with neither present
        // the endscreen fills the whole parent.
        if(timelineOverlay != null && timelineOverlay.c() != null)
            layoutparams.addRule(RelativeLayout.ABOVE, timelineOverlay.c().getId());
        if(bottomBarOverlay != null && bottomBarOverlay.c() != null)
            layoutparams.addRule(RelativeLayout.BELOW, bottomBarOverlay.c().getId());
        c.setLayoutParams(layoutparams);
    }

    @Override
    public final View c()
    {
        return c;
    }

    @Override
    public final String d()
    {
        // Name of this overlay, the same kind of string that player.a is called with above.
        return "endscreen";
    }

    @Override
    public final void a(com.galvera.Galvera.c.q video)
    {
        // Replaces the stored video and resets the per-video state before any view work.
        j_2 = video;
        m = 0;
        l = false;
        // Removes the previous video's thumbnails and returns the strip to its start, so new
        // results begin at the first position.
        h_2.removeAllViews();
        h_2.scrollTo(0, 0);
        // Request suggested videos for this video.
        if(!l)
        {
            l = true;
            // At most 8 suggestions are asked for, keyed by the video's numeric id.
            String s = String.format("/search?type=video&custom=suggested_videos&id=%d&flatten=true&limit=8", j_2.d);
            // Sent with no body; TakeSuggestions receives either the parsed answer or the error.
            com.galvera.Galvera.communication.b.a.a(com.galvera.Galvera.communication.b.a.b.GET, s, (HttpEntity)null, new TakeSuggestions(this));
        }
        // The install button is shown only when the video has a game p with a non-empty k.
        if(k != null && j_2.p != null && j_2.p.k != null && j_2.p.k.length() > 0)
        {
            TextView textview = (TextView)k.findViewById(R.id.endscreenInstallButtonText);
            GalveraImageView installImage = (GalveraImageView)k.findViewById(R.id.endscreenInstallButtonImage);
            k.setVisibility(View.VISIBLE);
            // The label follows GalveraDevice.a(k): true shows the launch text and false the
            // install text, matching the branch taken on click.
            if(GalveraDevice.a(j_2.p.k))
                textview.setText(R.string.galvera_launch_game_text);
            else
                textview.setText(R.string.galvera_install_game_text);
            // The button image comes from p.l.b_3, so p.l must be non-null whenever p.k is
            // non-empty.
            com.galvera.Galvera.b.a.a(j_2.p.l.b_3, null, new ShowLoadedImage(installImage));
        } else
        if(k != null)
        {
            // Without a game, or with an empty k, the button is hidden.
            k.setVisibility(View.GONE);
            return;
        }
    }

    // Puts a loaded image (a suggestion's thumbnail, the game's icon) into its view.
    static final class ShowLoadedImage implements com.galvera.Galvera.b.b
    {
        /**
         * Target view fixed at creation; each image load gets its own instance.
         */
        final GalveraImageView view;

        ShowLoadedImage(GalveraImageView view)
        {
            this.view = view;
        }

        @Override
        public final void a(Bitmap image)
        {
            view.setImageBitmap(image);
        }
    }

    // Plays the clicked suggestion.
    static final class PlaySuggestion implements android.view.View.OnClickListener
    {
        /**
         * Endscreen and video are captured at creation; the click needs nothing else.
         */
        final j endscreen;
        final com.galvera.Galvera.c.q video;

        PlaySuggestion(j endscreen, com.galvera.Galvera.c.q video)
        {
            this.endscreen = endscreen;
            this.video = video;
        }

        @Override
        public final void onClick(View view)
        {
            playVideo(endscreen, video);
        }
    }

    // Takes the suggested videos: adds a thumbnail for each, then clears the request flag.
    static final class TakeSuggestions implements com.galvera.Galvera.communication.b.h
    {
        final j endscreen;

        TakeSuggestions(j endscreen)
        {
            this.endscreen = endscreen;
        }

        @Override
        public final void a(Object answer)
        {
            // The answer must be a JSONArray or the cast throws; an empty array adds nothing.
            JSONArray videos = (JSONArray)answer;
            for(int i = 0; i < videos.length(); i++)
                addSuggestion(endscreen, new com.galvera.Galvera.c.q(videos.optJSONObject(i)));
            // Runs only after every item has been added.
            endSuggestionRequest(endscreen);
        }

        @Override
        public final void b(Exception error)
        {
            // On failure no thumbnails are added; only the flag is reset.
            endSuggestionRequest(endscreen);
        }
    }
}
