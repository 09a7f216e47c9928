// Stand-in for SK Planet's ONE store / T store IAP response (store app, not served here): the JSON body a request answers with.
package com.skplanet.dodo;

import java.nio.charset.StandardCharsets;

public class IapResponse {

    private final byte[] mContent;

    IapResponse(String content) {
        mContent = content.getBytes(StandardCharsets.UTF_8);
    }

    public int getContentLength() {
        return mContent.length;
    }

    public String getContentToString() {
        return new String(mContent, StandardCharsets.UTF_8);
    }
}
