/*
 * Builds the header overlay placed under the player's "bottombar" overlay. It shows the current
 * video's uploader avatar, its description and a "by" uploader line, plus a button to install or
 * launch the video's game. The constructor registers the ERROR, IDLE and COMPLETED states through
 * the inherited b and wires two click handlers. Both handlers read the video stored by a(q) and do
 * nothing until one is stored. The install button follows the same app-store or launch path and
 * events as the endscreen, while the avatar reports playerUserProfile and opens the uploader's
 * /users page with PauseForProfile as the callback.
 */
package com.galvera.Galvera.view.videoplayer.a;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvera.Galvera.R;
import com.galvera.Galvera.device.GalveraDevice;
import com.galvera.Galvera.view.GalveraImageButton;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;

import org.json.JSONException;
import org.json.JSONObject;

public final class n extends com.galvera.Galvera.view.videoplayer.d implements com.galvera.Galvera.view.videoplayer.e.a
{
    /**
     * Root view inflated from the header layout and returned by c().
     */
    private View c_3;
    private GalveraImageButton j;
    private TextView h_2;
    private TextView i;
    private Button k;
    /**
     * Video last passed to a(q); null until then, and both click handlers return early while it is
     * null.
     */
    private com.galvera.Galvera.c.q l;

    public n(Context context)
    {
        super(context);
        // Hidden in the error, idle and completed states.
        b(GalveraGenericVideoPlayerView.a.ERROR);
        b(GalveraGenericVideoPlayerView.a.IDLE);
        b(GalveraGenericVideoPlayerView.a.COMPLETED);
        c_3 = a(R.layout.galvera_video_header);
        j = (GalveraImageButton)c_3.findViewById(R.id.userAvatarButton);
        h_2 = (TextView)c_3.findViewById(R.id.videoDescription);
        i = (TextView)c_3.findViewById(R.id.videoUploaderUsername);
        k = (Button)c_3.findViewById(R.id.installButton);
        k.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public final void onClick(View view)
            {
                if(l != null)
                {
                    com.galvera.Galvera.c.h game = l.p;
                    // A false result from GalveraDevice.a(game.k) matches the install label, so
                    // this takes the app-store path; a true result launches the game through
                    // view.d.a.
                    if(!GalveraDevice.a(game.k))
                    {
                        e_2.d();
                        c_3.post(new com.galvera.Galvera.view.g(game));
                        com.galvera.Galvera.communication.h.a((com.galvera.Galvera.view.videoplayer.e)e_2, "appstoreButton", null, "event/click");
                        return;
                    } else
                    {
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
        j.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public final void onClick(View view)
            {
                if(l != null)
                {
                    // The event is reported only when e_2 is a videoplayer.e, but the profile page
                    // is opened either way.
                    if(e_2 instanceof com.galvera.Galvera.view.videoplayer.e)
                    {
                        JSONObject jsonobject = new JSONObject();
                        try
                        {
                            // If put throws, the exception is dropped and the event goes out with
                            // an empty object.
                            jsonobject.put("user_id", l.h);
                        }
                        catch(JSONException jsonexception) { }
                        com.galvera.Galvera.communication.h.a((com.galvera.Galvera.view.videoplayer.e)e_2, "playerUserProfile", jsonobject, "event/player");
                    }
                    // For an uploader h of 17 the path is /users/17; PauseForProfile's a runs as
                    // the callback of f.b.
                    com.galvera.Galvera.view.f.b("/users/" + l.h, com.galvera.Galvera.view.f.c.OLD_OR_NEW_ACTIVITY, new PauseForProfile(n.this));
                    return;
                } else
                {
                    return;
                }
            }
        });
    }

    @Override
    public final void a(GalveraGenericVideoPlayerView player)
    {
        com.galvera.Galvera.view.videoplayer.c bottomBarOverlay = player.a("bottombar");
        // Full width but only as tall as its content, unlike the endscreen, which fills the
        // parent.
        RelativeLayout.LayoutParams layoutparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Without a bottom bar view no rule is added, and the header sits at the top of the
        // parent.
        if(bottomBarOverlay != null && bottomBarOverlay.c() != null)
            layoutparams.addRule(RelativeLayout.BELOW, bottomBarOverlay.c().getId());
        c_3.setLayoutParams(layoutparams);
    }

    @Override
    public final View c()
    {
        return c_3;
    }

    @Override
    public final String d()
    {
        return "header";
    }

    @Override
    public final void a(com.galvera.Galvera.c.q video)
    {
        l = video;
        // q_2 must be non-null here; its b_3 feeds the avatar and its a feeds the uploader line.
        j.setNormalStateUrl(l.q_2.b_3);
        h_2.setText(l.l);
        // The text is the localized "by" string, a space, then q_2.a; for example, "by" and "sam"
        // give "by sam".
        i.setText(getString(R.string.galvera_by_text) + " " + l.q_2.a);
        // The install/launch button is shown only for games other than the host app.
        if(k != null && l.p != null && l.p.k != null && l.p.k.length() > 0 && a_3 != null && !l.p.k.contains(a_3.getPackageName()))
        {
            k.setVisibility(View.VISIBLE);
            // Launch text when GalveraDevice.a(k) is true and install text otherwise, the same
            // split the click handler uses.
            if(GalveraDevice.a(l.p.k))
            {
                k.setText(R.string.galvera_launch_game_text);
                return;
            } else
            {
                k.setText(R.string.galvera_install_game_text);
                return;
            }
        }
        if(k != null)
        {
            // Reached when the video has no usable game or the game is the host's own package.
            k.setVisibility(View.GONE);
            return;
        } else
        {
            return;
        }
    }

    // Callback of the uploader's profile page: playback pauses while the page is shown.
    static final class PauseForProfile implements com.galvera.Galvera.view.f.a
    {
        final n header;

        PauseForProfile(n header)
        {
            this.header = header;
        }

        @Override
        public final void a()
        {
            // e_2 may be null here, so d is called only when a player is attached.
            if(header.e_2 != null)
                header.e_2.d();
        }
    }
}
