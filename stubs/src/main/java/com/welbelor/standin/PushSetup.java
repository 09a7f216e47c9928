// Part of the platform server stand-in: the devices, tags and push settings (/push/*).
// Tests read what it holds with device(uuid).
package com.welbelor.standin;

import org.json.JSONObject;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class PushSetup {
    private static final String[] kFLAGS = {"push_allow", "game_push_allow", "night_push_allow", "custom_push_allow"};

    /** A device the server holds: its push token, its tags and its push flags (null until set). */
    public static class Device {
        public volatile String token;
        public final Set<String> tags = new CopyOnWriteArraySet<>();
        public volatile JSONObject flags;
        public volatile String identityKey;
    }

    private final Map<String, Device> mDevices = new ConcurrentHashMap<>();

    /** The device registered under the uuid, or null. */
    public Device device(String uuid) {
        return mDevices.get(uuid);
    }

    void register(StandInServer server) {
        server.mapiRoute("/push/regist-device", call -> {
            String uuid = call.body.optString("uuid");
            String token = call.body.optString("device_token");
            if (uuid.isEmpty() || token.isEmpty()) {
                return ContentSetup.refused("uuid and device_token are required");
            }
            mDevices.computeIfAbsent(uuid, k -> new Device()).token = token;
            return ContentSetup.ok();
        });
        server.mapiRoute("/push/delete-device", call -> mDevices.remove(call.body.optString("uuid")) != null
                ? ContentSetup.ok() : ContentSetup.refused("unknown device"));
        server.mapiRoute("/push/regist-tag", call -> {
            Device device = mDevices.get(call.body.optString("uuid"));
            String tag = call.body.optString("tag");
            if (device == null || tag.isEmpty()) {
                return ContentSetup.refused(device == null ? "unknown device" : "tag is required");
            }
            device.tags.add(tag);
            return ContentSetup.ok();
        });
        server.mapiRoute("/push/delete-tag", call -> {
            Device device = mDevices.get(call.body.optString("uuid"));
            return device != null && device.tags.remove(call.body.optString("tag"))
                    ? ContentSetup.ok() : ContentSetup.refused("unknown device or tag");
        });
        server.mapiRoute("/push/set-push-notification", call -> {
            String uuid = call.body.optString("uuid");
            String token = call.body.optString("device_token");
            if (uuid.isEmpty() || token.isEmpty()) {
                return ContentSetup.refused("uuid and device_token are required");
            }
            JSONObject flags = new JSONObject();
            for (String flag : kFLAGS) {
                if (!(call.body.opt(flag) instanceof Boolean)) {
                    return ContentSetup.refused(flag + " is required");
                }
                flags.put(flag, call.body.getBoolean(flag));
            }
            Device device = mDevices.computeIfAbsent(uuid, k -> new Device());
            device.token = token;
            device.flags = flags;
            return ContentSetup.ok();
        });
        server.mapiRoute("/push/update-push-notification", call -> {
            Device device = mDevices.get(call.body.optString("uuid"));
            if (device == null) {
                return ContentSetup.refused("unknown device");
            }
            device.identityKey = call.body.optString("identity_key", null);
            return ContentSetup.ok();
        });
        server.mapiRoute("/push/get-push-notification", call -> {
            Device device = mDevices.get(call.body.optString("uuid"));
            if (device == null || device.flags == null) {
                return ContentSetup.refused(device == null ? "unknown device" : "no push settings");
            }
            JSONObject response = ContentSetup.ok();
            for (String flag : kFLAGS) {
                response.put(flag, device.flags.getBoolean(flag));
            }
            return response.put("identity_key", call.body.optString("identity_key"));
        });
        server.mapiRoute("/push/open", call -> call.body.optInt("push_no") > 0 && !call.body.optString("uuid").isEmpty()
                ? ContentSetup.ok() : ContentSetup.refused("unknown push_no"));
    }
}
