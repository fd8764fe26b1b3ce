// Stand-in for com.google.firebase.iid.FirebaseInstanceId of Firebase (not served here): the
// token is a random id made once per install and kept in the app's shared preferences (once per
// process when no application is running).
package com.google.firebase.iid;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final String PREFS = "com.google.firebase.iid.stand_in";
    private static final String KEY_TOKEN = "token";
    private static FirebaseInstanceId instance;

    private String token;

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    /**
     * Never null here, because the first call loads or makes the token, while the library may
     * return null until its token has been generated.
     */
    public synchronized String getToken() {
        if (token == null) {
            Application app = currentApplication();
            if (app != null) {
                SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                token = prefs.getString(KEY_TOKEN, null);
                if (token == null) {
                    token = UUID.randomUUID().toString();
                    prefs.edit().putString(KEY_TOKEN, token).apply();
                }
            } else {
                token = UUID.randomUUID().toString();
            }
        }
        return token;
    }

    /** The running Application, as Firebase learns it at start-up; null when there is none. */
    private static Application currentApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
