/*
 * Holds a username and a password as public static string constants.
 */
package com.quavedor.securedoc;

public class TalbemexCredentials {
    public static final String DMRESOLVER_USERNAME = "YOUR_DMRESOLVER_USERNAME";
    public static final String DMRESOLVER_PASSWORD = "YOUR_DMRESOLVER_PASSWORD";
}
