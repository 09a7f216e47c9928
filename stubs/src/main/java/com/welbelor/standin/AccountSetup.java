// Part of the platform server stand-in: the game accounts (/user/*) and the sign-in servers (/OAuth/*, /Account/GetInfo, Naver's profile call).
package com.welbelor.standin;

public class AccountSetup {
    void register(StandInServer server) {
    }
}
