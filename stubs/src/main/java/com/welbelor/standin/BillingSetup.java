// Part of the platform server stand-in: the store products (/billing/product).
package com.welbelor.standin;

public class BillingSetup {
    void register(StandInServer server) {
    }
}
