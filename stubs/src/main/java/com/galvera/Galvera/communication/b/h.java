// Stand-in for the video player SDK's API callback (the player SDK is not here): a(answer) gets the
// parsed JSON answer, b(error) a failed request.
package com.galvera.Galvera.communication.b;

public interface h {
    void a(Object answer);

    void b(Exception error);
}
