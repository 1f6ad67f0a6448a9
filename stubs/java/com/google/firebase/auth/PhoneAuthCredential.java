// Stand-in for Firebase Authentication (firebase-auth), which no registry serves here: a phone number credential made from a verification id and code.
package com.google.firebase.auth;

public class PhoneAuthCredential {
    private final String phoneNumber;
    private final String smsCode;

    PhoneAuthCredential(String phoneNumber, String smsCode) {
        this.phoneNumber = phoneNumber;
        this.smsCode = smsCode;
    }

    String getPhoneNumber() {
        return phoneNumber;
    }

    public String getSmsCode() {
        return smsCode;
    }
}
