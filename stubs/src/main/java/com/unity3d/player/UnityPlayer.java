// Stand-in for the Unity engine's UnityPlayer (the Unity host is not here): a plain view that
// records the Activity it was made for, and keeps each message sent to Unity in `messages`
// ({obj, method, msg}) for the host example and tests, printing one line per message.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    public static final List<String[]> messages = new CopyOnWriteArrayList<>();

    public UnityPlayer(Context context) {
        super(context);
        if (context instanceof Activity) {
            currentActivity = (Activity) context;
        }
    }

    public static void UnitySendMessage(String obj, String method, String msg) {
        messages.add(new String[] { obj, method, msg });
        System.out.println("UnitySendMessage " + obj + "." + method + " " + msg);
    }

    /**
     * Empty here; Unity's player resumes, pauses and stops the engine in these calls.
     */
    public void resume() {
    }

    public void pause() {
    }

    public void quit() {
    }

    public void configurationChanged(Configuration newConfig) {
    }

    public void windowFocusChanged(boolean hasFocus) {
    }

    public boolean injectEvent(KeyEvent event) {
        return false;
    }

    public boolean injectEvent(MotionEvent event) {
        return false;
    }
}
