// Part of the platform server stand-in: the store products (/billing/product).
package com.welbelor.standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BillingSetup {
    private final Map<String, JSONArray> mProducts = new ConcurrentHashMap<>();

    /** A product the service sells in one store ("playstore", "onestore"). */
    public BillingSetup product(String storeType, JSONObject product) {
        mProducts.computeIfAbsent(storeType, k -> new JSONArray()).put(product);
        return this;
    }

    void register(StandInServer server) {
        server.mapiRoute("/billing/product", call -> {
            JSONArray products = mProducts.get(call.body.optString("store_type"));
            return ContentSetup.ok().put("products", products != null ? products : new JSONArray());
        });
    }
}
