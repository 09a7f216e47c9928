// Stand-in for SK Planet's IAP sample helper command builder (developer guide helper, not served here): builds the change_product_properties command.
package com.skplanet.dev.guide.helper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommandBuilder {

    public String chnageProductProperties(String appid, String action, String... productIds) {
        try {
            JSONArray ids = new JSONArray();
            for (String productId : productIds) {
                ids.put(productId);
            }
            JSONObject param = new JSONObject().put("appid", appid).put("action", action).put("product_id", ids);
            return new JSONObject().put("method", "change_product_properties").put("param", param).toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
