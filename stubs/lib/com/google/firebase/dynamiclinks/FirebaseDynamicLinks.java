// Stand-in for Firebase Dynamic Links' FirebaseDynamicLinks. This build has no dynamic link
// service (no Firebase project is set up), so getInstance fails with IllegalStateException, the
// way the real entry point fails when Firebase has not been initialised. No link is ever made.
package com.google.firebase.dynamiclinks;

public abstract class FirebaseDynamicLinks {

    /**
     * Always throws: there is no dynamic link service in this build.
     */
    public static FirebaseDynamicLinks getInstance() {
        throw new IllegalStateException("No dynamic link service: Firebase is not set up in this build");
    }

    public abstract DynamicLink.Builder createDynamicLink();
}
