// Part of the platform server stand-in: the devices, tags and push settings (/push/*).
package com.welbelor.standin;

public class PushSetup {
    void register(StandInServer server) {
        server.mapiRoute("/push/open", call -> call.body.optInt("push_no") > 0
                ? ContentSetup.ok() : ContentSetup.refused("unknown push_no"));
    }
}
