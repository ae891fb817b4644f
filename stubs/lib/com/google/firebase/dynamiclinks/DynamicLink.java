// Stand-in for Firebase Dynamic Links' DynamicLink and its builders. The builder keeps what it is
// given, but buildDynamicLink fails with IllegalStateException, as there is no dynamic link
// service in this build; no link, canned or computed, is ever returned.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public final class DynamicLink {

    private final Uri uri;

    private DynamicLink(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    public static final class Builder {

        private Uri link;
        private String domainUriPrefix;
        private AndroidParameters androidParameters;

        Builder() {
        }

        public Builder setLink(Uri link) {
            this.link = link;
            return this;
        }

        public Builder setDomainUriPrefix(String domainUriPrefix) {
            this.domainUriPrefix = domainUriPrefix;
            return this;
        }

        public Builder setAndroidParameters(AndroidParameters androidParameters) {
            this.androidParameters = androidParameters;
            return this;
        }

        /**
         * Always throws: there is no dynamic link service in this build.
         */
        public DynamicLink buildDynamicLink() {
            throw new IllegalStateException("No dynamic link service: cannot build a link for " + link
                    + " under " + domainUriPrefix);
        }
    }

    /**
     * The Android-app part of a link; it carries nothing here, as no link is ever built.
     */
    public static final class AndroidParameters {

        private AndroidParameters() {
        }

        public static final class Builder {

            public Builder() {
            }

            public AndroidParameters build() {
                return new AndroidParameters();
            }
        }
    }
}
