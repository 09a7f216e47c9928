// Part of the platform server stand-in: the service's content setup that /contents/start and
// /contents/maintenance answer from (URLs, policy URLs, maintenance, the sign-in provider blocks),
// and the banners /contents/banner answers with.
package com.welbelor.standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class ContentSetup {
    private final Map<String, String> mUrls = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> mPolicyUrls = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> mProviderBlocks = new ConcurrentHashMap<>();
    private final List<JSONObject> mBanners = new CopyOnWriteArrayList<>();
    private volatile boolean mMaintenanceOpen;
    private volatile String mMaintenanceMessage = "";

    /** A content URL by its start-response key, e.g. "notice_url". */
    public ContentSetup url(String key, String url) {
        mUrls.put(key, url);
        return this;
    }

    /** "service_policy_url" or "privacy_policy_url" for one language ("ko", "en"). */
    public ContentSetup policyUrl(String key, String language, String url) throws Exception {
        mPolicyUrls.computeIfAbsent(key, k -> new JSONObject()).put(language, url);
        return this;
    }

    public ContentSetup maintenance(boolean isOpen, String message) {
        mMaintenanceOpen = isOpen;
        mMaintenanceMessage = message;
        return this;
    }

    /** A provider block of the start response, e.g. "naver_auth" or "one_store". */
    public ContentSetup providerBlock(String key, JSONObject block) {
        mProviderBlocks.put(key, block);
        return this;
    }

    /** A banner /contents/banner lists; type "BNT001" is an image banner, others are html. */
    public ContentSetup banner(int id, String code, String type, String name, String contentUrl,
                               boolean closeCheckbox, int priority) throws Exception {
        mBanners.add(new JSONObject()
                .put("banner_id", id)
                .put("banner_code", code)
                .put("banner_type", type)
                .put("banner_name", name)
                .put("content", contentUrl)
                .put("is_close_checkbox", closeCheckbox)
                .put("priority", priority));
        return this;
    }

    void register(StandInServer server) {
        server.mapiRoute("/contents/start", call -> startResponse());
        server.mapiRoute("/contents/maintenance", call -> ok().put("maintenance", maintenance()));
        server.mapiRoute("/contents/banner", call -> ok()
                .put("total_count", mBanners.size())
                .put("items", new JSONArray(mBanners)));
        server.mapiRoute("/log/device", call -> ok());
        server.mapiRoute("/log/session", call -> ok());
        server.mapiRoute("/log/game", call -> ok());
        server.mapiRoute("/log/platform", call -> ok());
    }

    private JSONObject startResponse() throws Exception {
        JSONObject url = new JSONObject();
        for (Map.Entry<String, String> entry : mUrls.entrySet()) {
            url.put(entry.getKey(), entry.getValue());
        }
        for (Map.Entry<String, JSONObject> entry : mPolicyUrls.entrySet()) {
            url.put(entry.getKey(), entry.getValue());
        }
        JSONObject response = ok().put("url", url).put("maintenance", maintenance());
        for (Map.Entry<String, JSONObject> entry : mProviderBlocks.entrySet()) {
            response.put(entry.getKey(), entry.getValue());
        }
        return response;
    }

    private JSONObject maintenance() throws Exception {
        return new JSONObject().put("is_open", mMaintenanceOpen).put("message", mMaintenanceMessage);
    }

    static JSONObject ok() throws Exception {
        return new JSONObject().put("return_code", 1);
    }

    static JSONObject refused(String message) throws Exception {
        return new JSONObject().put("return_code", 0).put("message", message);
    }
}
