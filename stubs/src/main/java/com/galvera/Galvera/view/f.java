// Stand-in for the video player SDK's page opener (the player SDK and its pages are not here):
// b(path, mode, callback) keeps the path in pages() as the page it opens, then tells the callback
// the page is shown.
package com.galvera.Galvera.view;

import java.util.ArrayList;
import java.util.List;

public final class f {
    public enum c { OLD_OR_NEW_ACTIVITY }

    public interface a {
        void a();
    }

    private static final List<String> sPages = new ArrayList<String>();

    public static void b(String path, c mode, a callback) {
        sPages.add(path);
        callback.a();
    }

    public static List<String> pages() {
        return sPages;
    }
}
