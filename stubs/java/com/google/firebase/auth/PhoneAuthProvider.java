// Stand-in for Firebase Authentication (firebase-auth), which no registry serves here: "sends" a code by giving onCodeSent a fresh verification id on the activity's main thread.
package com.google.firebase.auth;

import android.os.Handler;

import com.google.firebase.FirebaseException;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class PhoneAuthProvider {
    private static final Map<String, String> phoneNumbers = new HashMap<>();

    private PhoneAuthProvider() {
    }

    public static void verifyPhoneNumber(final PhoneAuthOptions options) {
        final String verificationId = UUID.randomUUID().toString();
        synchronized (phoneNumbers) {
            phoneNumbers.put(verificationId, options.getPhoneNumber());
        }
        new Handler(options.getActivity().getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!options.getPhoneNumber().matches("\\+\\d{8,15}")) {
                    options.getCallbacks().onVerificationFailed(new FirebaseException("The format of the phone number provided is incorrect."));
                    return;
                }
                options.getCallbacks().onCodeSent(verificationId, new ForceResendingToken());
            }
        });
    }

    public static PhoneAuthCredential getCredential(String verificationId, String code) {
        synchronized (phoneNumbers) {
            return new PhoneAuthCredential(phoneNumbers.get(verificationId), code);
        }
    }

    public static class ForceResendingToken {
        ForceResendingToken() {
        }
    }

    public abstract static class OnVerificationStateChangedCallbacks {
        public void onCodeSent(String verificationId, ForceResendingToken forceResendingToken) {
        }

        public abstract void onVerificationCompleted(PhoneAuthCredential phoneAuthCredential);

        public abstract void onVerificationFailed(FirebaseException e);
    }
}
