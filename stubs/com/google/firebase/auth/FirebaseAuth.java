/*
 * Stand-in for Firebase Auth, a sign-in service: signed out unless a test signs a user in.
 */
package com.google.firebase.auth;

public class FirebaseAuth {

    private static FirebaseAuth instance;

    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    // Only tests call this: the stand-in has no sign-in of its own
    public void setCurrentUser(FirebaseUser user) {
        currentUser = user;
    }
}
