// Stand-in for Firebase Authentication (firebase-auth), which no registry serves here: signs in any phone credential locally and keeps the user in memory.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

public class FirebaseAuth {
    private static FirebaseAuth instance;

    private final FirebaseAuthSettings firebaseAuthSettings = new FirebaseAuthSettings();
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public static FirebaseAuth getInstance(FirebaseApp firebaseApp) {
        return getInstance();
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public FirebaseAuthSettings getFirebaseAuthSettings() {
        return firebaseAuthSettings;
    }

    /**
     * Succeeds at once for any credential and never checks the code, unlike Firebase, which
     * verifies it with its server.
     */
    public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        currentUser = new FirebaseUser(credential.getPhoneNumber());
        return Tasks.forResult(new AuthResult(currentUser));
    }
}
