// Stand-in for Firebase Instance ID's FirebaseInstanceId: hands out the registration token that
// this process was given, with no network. The token is the one set through setToken, else the
// system property "ixdeno.fcmToken", else none (null), as before a token has been issued.
package com.google.firebase.iid;

public class FirebaseInstanceId {

    /** System property read when no token has been set through setToken. */
    public static final String TOKEN_PROPERTY = "ixdeno.fcmToken";

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private static volatile String token;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * Sets the token getToken returns; null clears it, so the system property applies again.
     * Empty values count as no token.
     */
    public static void setToken(String newToken) {
        token = newToken;
    }

    /**
     * The token, or null while none has been issued.
     */
    public String getToken() {
        String current = token;
        if (current != null && !current.isEmpty()) {
            return current;
        }
        String fromProperty = System.getProperty(TOKEN_PROPERTY);
        return fromProperty == null || fromProperty.isEmpty() ? null : fromProperty;
    }
}
