// Stand-in for the Facebook Android SDK (sign-in service, not served here): a cancelled operation.
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {
    public FacebookOperationCanceledException(String message) {
        super(message);
    }
}
