// Stand-in for Firebase Authentication (firebase-auth), which no registry serves here: the settings object of FirebaseAuth.
package com.google.firebase.auth;

public class FirebaseAuthSettings {
    private boolean appVerificationDisabledForTesting;

    FirebaseAuthSettings() {
    }

    public void setAppVerificationDisabledForTesting(boolean disabled) {
        appVerificationDisabledForTesting = disabled;
    }
}
