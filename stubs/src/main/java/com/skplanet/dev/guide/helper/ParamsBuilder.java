// Stand-in for SK Planet's IAP sample helper params builder (developer guide helper, not served here): joins "k=v&..." strings.
package com.skplanet.dev.guide.helper;

import java.util.LinkedHashMap;
import java.util.Map;

public class ParamsBuilder {

    private final Map<String, String> mParams = new LinkedHashMap<String, String>();

    public ParamsBuilder put(String key, String value) {
        mParams.put(key, value);
        return this;
    }

    public String build() {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : mParams.entrySet()) {
            if (builder.length() > 0) {
                builder.append('&');
            }
            builder.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return builder.toString();
    }
}
