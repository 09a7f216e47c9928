// Stand-in for SK Planet's IAP sample helper converter (developer guide helper, not served here): reads a response's JSON with org.json.
package com.skplanet.dev.guide.helper;

import com.skplanet.dev.guide.pdu.Response;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps only code, message and each product's id and validity; fields such as txid, receipt and
 * count are dropped.
 */
public class Converter {

    public Response fromJson(String json) {
        try {
            JSONObject result = new JSONObject(json).getJSONObject("result");
            Response response = new Response();
            response.result = new Response.Result();
            response.result.code = result.optString("code", null);
            response.result.message = result.optString("message", null);
            response.result.product = new ArrayList<Response.Product>();
            JSONArray products = result.optJSONArray("product");
            for (int i = 0; products != null && i < products.length(); i++) {
                JSONObject item = products.getJSONObject(i);
                Response.Product product = new Response.Product();
                product.id = item.optString("id", null);
                product.validity = item.optInt("validity");
                response.result.product.add(product);
            }
            return response;
        } catch (JSONException e) {
            throw new IllegalArgumentException("not an IAP response: " + json, e);
        }
    }
}
