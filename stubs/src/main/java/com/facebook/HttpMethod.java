// Stand-in for the Facebook Android SDK (sign-in service, not served here): Graph request method.
package com.facebook;

/**
 * Only GET here; the SDK's HttpMethod also has POST and DELETE.
 */
public enum HttpMethod {
    GET
}
