// Stand-in for Firebase's FirebaseInstanceId (firebase-iid is not served). No Firebase backend
// runs here, so no registration token is ever issued: getToken answers null, as the real one does
// before a token exists.
package com.google.firebase.iid;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken() {
        return null;
    }
}
