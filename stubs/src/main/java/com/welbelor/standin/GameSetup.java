// Part of the platform server stand-in: file uploads (/file/upload-from-binary) and the Play Games sign-in paths (/game/*).
package com.welbelor.standin;

public class GameSetup {
    void register(StandInServer server) {
    }
}
